package so.plotline.insights.FlowViews.CoachmarkViews;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.ThemeHelper;

/**
 * Full-window overlay that dims the screen with the step's backdrop, leaves a clear circle around
 * the target and shows the step view below the circle, or above it when there is no room below.
 */
public class CoachmarkView extends FrameLayout {
    /**
     * Milliseconds, used for both the fade in and the fade out.
     */
    public static final long ANIMATION_DURATION = 250;
    /**
     * Used when the step asks for a backdrop but its colour is not a valid hex colour.
     */
    public static final int DEFAULT_BACKDROP_COLOR = 0x99000000;

    public final Activity activity;
    /**
     * The view the coachmark is added to, normally the decor view.
     */
    public final ViewGroup parent;
    /**
     * The step view is kept inside this view's bounds, normally the content view.
     */
    public final ViewGroup boundingParent;
    public final CoachmarkBuilder builder;
    public final CoachmarkEventAdapter eventAdapter;
    /**
     * Built by FlowViewBuilder; null when the step cannot be built, and then only the backdrop is
     * shown.
     */
    public final View stepView;
    public final Paint backdropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path backdropPath = new Path();
    /**
     * Circle centre in this view's coordinates and radius in pixels, set in onLayout.
     */
    public float centerX = 0, centerY = 0, radiusPx = 0;
    public ValueAnimator showAnimator;
    /**
     * Set by the first dismiss call, so later calls do nothing.
     */
    public boolean dismissing = false;

    public CoachmarkView(Activity activity, ViewGroup parent, ViewGroup boundingParent, CoachmarkBuilder builder, CoachmarkEventAdapter eventAdapter) {
        super(activity);
        this.activity = activity;
        this.parent = parent;
        this.boundingParent = boundingParent;
        this.builder = builder;
        this.eventAdapter = eventAdapter;
        // FrameLayout skips onDraw unless this is cleared.
        setWillNotDraw(false);

        // Transparent unless the step asks for a backdrop. The view still covers the window and
        // consumes every touch.
        int backdropColor = Color.TRANSPARENT;
        if (builder.step.showBackdrop) {
            if (ThemeHelper.isValidHexColor(builder.step.backdropColor)) {
                backdropColor = Color.parseColor(builder.step.backdropColor);
            } else {
                backdropColor = DEFAULT_BACKDROP_COLOR;
            }
        }
        backdropPaint.setColor(backdropColor);

        // Added with WRAP_CONTENT so onLayout can read the step view's measured size and place it
        // by hand.
        stepView = FlowViewBuilder.buildView(activity, builder.step, builder.actionListener);
        if (stepView != null) {
            addView(stepView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * The target rect is in screen pixels, so it is moved into this view's coordinates here. The
     * step view goes below the circle when it fits above the bounding parent's bottom, otherwise
     * above it, and is then clamped into the bounding parent.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // FrameLayout places children first; the step view is then laid out again below at the
        // computed spot.
        super.onLayout(changed, left, top, right, bottom);
        int[] location = new int[2];
        getLocationOnScreen(location);
        // For example, a rect centred at screen (540, 1200) in a view at screen (0, 63) gives a
        // centre of (540, 1137).
        centerX = builder.rect.exactCenterX() - location[0];
        centerY = builder.rect.exactCenterY() - location[1];
        radiusPx = ViewUtils.dpToPx(builder.radius);

        if (stepView == null) {
            return;
        }
        int[] boundLocation = new int[2];
        boundingParent.getLocationOnScreen(boundLocation);
        // The bounding parent's edges, moved into this view's coordinates.
        int boundLeft = boundLocation[0] - location[0];
        int boundTop = boundLocation[1] - location[1];
        int boundRight = boundLeft + boundingParent.getWidth();
        int boundBottom = boundTop + boundingParent.getHeight();

        int width = stepView.getMeasuredWidth();
        int height = stepView.getMeasuredHeight();
        int x = (int) (centerX - width / 2f);
        int y;
        // An exact fit still goes below. For example, centerY 1000, radius 60, height 300 and
        // boundBottom 1400 give 1360 ≤ 1400, so y = 1060.
        if (centerY + radiusPx + height <= boundBottom) {
            y = (int) (centerY + radiusPx);
        } else {
            y = (int) (centerY - radiusPx - height);
        }
        // min is applied before max, so a step view wider or taller than the bounds sticks to the
        // left or top edge and overflows on the other side.
        x = Math.max(boundLeft, Math.min(x, boundRight - width));
        y = Math.max(boundTop, Math.min(y, boundBottom - height));
        stepView.layout(x, y, x + width, y + height);
    }

    /**
     * Fills the whole view except the circle: with EVEN_ODD the area inside both the rect and the
     * circle is left unpainted.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rebuilt on every draw because onLayout may move the centre or change the radius.
        backdropPath.reset();
        backdropPath.setFillType(Path.FillType.EVEN_ODD);
        backdropPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        backdropPath.addCircle(centerX, centerY, radiusPx, Path.Direction.CW);
        canvas.drawPath(backdropPath, backdropPaint);
    }

    /**
     * Every touch is consumed. Only ACTION_UP is acted on: inside the circle it is a target click,
     * inside the step view it is ignored (the step view handles its own clicks), and anywhere else
     * it cancels. Touches during dismissal are ignored.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming ACTION_DOWN is needed to receive the ACTION_UP of the same gesture at all.
        if (dismissing || event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        // Edges are half-open: a touch on the right or bottom edge counts as outside the step
        // view.
        if (stepView != null && x >= stepView.getLeft() && x < stepView.getRight()
                && y >= stepView.getTop() && y < stepView.getBottom()) {
            return true;
        }
        float dx = x - centerX;
        float dy = y - centerY;
        // Compares squared distances, so no square root is taken. A touch exactly on the circle
        // edge counts as inside.
        if (dx * dx + dy * dy <= radiusPx * radiusPx) {
            eventAdapter.onTargetClick(this);
        } else {
            eventAdapter.onCancel(this);
        }
        return true;
    }

    /**
     * Fades in from alpha 0 to 1.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set before the animator starts, so no frame is drawn at full opacity.
        setAlpha(0f);
        showAnimator = new CoachmarkAnimator()
                .setDuration(ANIMATION_DURATION)
                .setProgressListener(progress -> setAlpha(progress))
                .build();
        showAnimator.start();
    }

    /**
     * Fades out when animate is true, then removes the view from its parent and reports
     * onDismissed. Only the first call has any effect.
     */
    public void dismiss(boolean animate) {
        if (dismissing) {
            return;
        }
        dismissing = true;
        // Stopped so the fade in cannot keep raising alpha during the fade out.
        if (showAnimator != null) {
            showAnimator.cancel();
        }
        if (animate) {
            new CoachmarkAnimator(true)
                    .setDuration(ANIMATION_DURATION)
                    .setProgressListener(progress -> setAlpha(progress))
                    .setEndListener(() -> removeAndNotify())
                    .build()
                    .start();
        } else {
            removeAndNotify();
        }
    }

    /**
     * The parent may already be null, and onDismissed is reported anyway. isSwipe is always false
     * from here.
     */
    public void removeAndNotify() {
        ViewGroup currentParent = (ViewGroup) getParent();
        if (currentParent != null) {
            currentParent.removeView(this);
        }
        eventAdapter.onDismissed(this, false);
    }

    /**
     * True while attached to a window and not being dismissed.
     */
    public boolean isShowing() {
        // False during the fade out, although the view is still attached.
        return isAttachedToWindow() && !dismissing;
    }

    /**
     * Receives coachmark events; every method does nothing, so subclasses override only what they
     * need.
     */
    public static class CoachmarkEventAdapter {
        public void onTargetClick(CoachmarkView view) {
        }

        public void onCancel(CoachmarkView view) {
        }

        public void onDismissed(CoachmarkView view, boolean isSwipe) {
        }
    }
}
