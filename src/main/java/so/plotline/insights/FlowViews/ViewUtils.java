package so.plotline.insights.FlowViews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;

/**
 * View geometry, unit conversion and SDK compatibility helpers.
 */
public final class ViewUtils {


    /**
     * Returns the view's bounds in screen coordinates, using its measured size.
     *
     * @param view the view to calculate the position for.
     * @return the view's bounds within the screen.
     */
    public static RectF getRectOnScreen(View view) {
        // Uses the measured size rather than the laid-out size, so the result is only meaningful
        // after a measure pass.
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        return new RectF(location[0], location[1],
                location[0] + view.getMeasuredWidth(),
                location[1] + view.getMeasuredHeight());
    }

    /**
     * Returns the view's bounds in window coordinates, using its measured size.
     *
     * @param view the view to calculate the position for.
     * @return the view's bounds within the window.
     */
    public static RectF getRectInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);

        return new RectF(location[0], location[1],
                location[0] + view.getMeasuredWidth(),
                location[1] + view.getMeasuredHeight());
    }

    public static float pxToDp(float px) {
        // Uses the system display density, not a context's, so any per-context density override is
        // ignored. For example, 300 px at density 3.0 gives 100 dp.
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Convert DP to PX
     *
     * @param dip the value in density-independent pixels.
     * @return real pixels in the current density.
     */
    public static float dpToPx(float dip) {
        // For example, 8 dp at density 2.75 gives 22 px. Callers cast to int, which truncates.
        return dip * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Set the width of a view inside its parent, creating a LayoutParams if necessary.
     *
     * @param view  the view to update.
     * @param width the width to set (in "real" pixels).
     */
    public static void setViewWidth(View view, float width) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        if (layoutParams == null) {
            // When new params are created, the height comes from view.getHeight(), which is 0
            // before layout.
            layoutParams = new ViewGroup.LayoutParams((int) width, view.getHeight());
        } else {
            layoutParams.width = (int) width;
        }

        view.setLayoutParams(layoutParams);
    }

    /**
     * Maps a gravity to an array index: END 0, BOTTOM and CENTER 1, START 2, TOP 3. Combined flags
     * such as TOP|START fall to the default and throw.
     */
    public static int gravityToIndex(int tooltipGravity) {
        int index;

        switch (tooltipGravity) {
            case Gravity.END:
                index = 0;
                break;

            case Gravity.TOP:
                index = 3;
                break;

            case Gravity.START:
                index = 2;
                break;

            case Gravity.BOTTOM:
                index = 1;
                break;

            case Gravity.CENTER:
                index = 1;
                break;

            default:
                throw new IllegalArgumentException("Gravity must have be CENTER, START, END, TOP or BOTTOM.");
        }

        return index;
    }

    /**
     * Sets the view's x position to the passed value, using real pixels
     *
     * @param view the view to update.
     * @param x    the value to set, of type int, in real pixels.
     */
    public static void setViewX(View view, int x) {
        // API 11 added setX. Older versions fake the position with a left margin relative to the
        // current left edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setX(x);
        } else {
            ViewGroup.MarginLayoutParams mlp = getMarginLayoutParams(view);
            mlp.leftMargin = x - view.getLeft();
            view.setLayoutParams(mlp);
        }
    }

    /**
     * Sets the view's y position to the passed value, using real pixels
     *
     * @param view the view to update.
     * @param y    the value to set, of type int, in real pixels.
     */
    public static void setViewY(View view, int y) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setY(y);
        } else {
            ViewGroup.MarginLayoutParams mlp = getMarginLayoutParams(view);
            mlp.topMargin = y - view.getTop();
            view.setLayoutParams(mlp);
        }
    }

    /**
     * Returns the layout params for a view.
     *
     * @param view view to get layout params.
     * @return necessary margin layout params.
     */
    public static ViewGroup.MarginLayoutParams getMarginLayoutParams(View view) {
        ViewGroup.MarginLayoutParams result;

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        // Reuses the existing params when they already carry margins; otherwise it returns a new
        // object that callers must set back on the view.
        if (layoutParams != null) {
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                result = (ViewGroup.MarginLayoutParams) layoutParams;
            } else {
                result = new ViewGroup.MarginLayoutParams(layoutParams);
            }
        } else {
            result = new ViewGroup.MarginLayoutParams(view.getWidth(), view.getHeight());
        }

        return result;
    }

    /**
     * Remove layout listeners in a reliable way (handling old SDKs).
     *
     * @param target   the view on which the listeners need to be removed.
     * @param listener the listener to remove.
     */
    public static void removeLayoutListener(View target, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // API 16 renamed the removal method; the old name is used only below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            target.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            target.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }

    /**
     * Compatibility helper for resolving a color resource.
     *
     * @param context the context to resolve the color from.
     * @param colorId the color resource id.
     * @return the proper color code, regardless of which SDK is used.
     */
    @SuppressWarnings("deprecation")
    @ColorInt
    public static int getColorCompat(Context context, @ColorRes int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(colorId);
        }

        return context.getResources().getColor(colorId);
    }

    // Gets the width of the screen
    public static int getScreenWidth() {
        // These are system display metrics, which can differ from an app window's size in
        // split-screen or with system bars.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    // Gets the height of the screen
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * A rect only touching an edge still counts as on screen, because the comparisons are strict.
     */
    public static boolean isOnScreen(RectF viewPositionInScreen) {
        if (viewPositionInScreen.right < 0) return false;
        if (viewPositionInScreen.bottom < 0) return false;
        if (viewPositionInScreen.left > ViewUtils.getScreenWidth()) return false;
        if (viewPositionInScreen.top > ViewUtils.getScreenHeight()) return false;

        return true;
    }
}
