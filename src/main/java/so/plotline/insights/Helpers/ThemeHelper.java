/*
 * Holds the survey theme as static hex color strings and turns them into Android colors and
 * drawables for the survey views. parseColors fills the static fields from a JSON object and keeps
 * only values that pass isValidHexColor. Views read each field through parseColorOrDefault, which
 * uses a color resource while the field is still null. The drawable helpers load a resource and
 * recolor it with a fill, stroke or tint, and the progress and checkbox helpers apply color state
 * lists. Because the fields are static, parsed colors stay in effect for every later view until
 * they are overwritten.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.CompoundButtonCompat;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.R;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class ThemeHelper {
    // Each field stays null until parseColors sees a valid value for its JSON key, and each is
    // read through parseColorOrDefault.
    public static String titleColor;
    public static String backgroundColor;
    public static String descriptionColor;
    public static String optionTextColor;
    public static String optionBackgroundColor;
    public static String optionBorderColor;
    public static String progressBackgroundColor;
    public static String progressValueColor;
    public static String buttonTextColor;
    public static String buttonBackgroundColor;

    // Accepts "#" followed by six or eight hex digits, for example "#1A2B3C" or "#801A2B3C". Short
    // forms such as "#FFF", names such as "red", and null are rejected.
    public static boolean isValidHexColor(String color) {
        if (color == null) {
            return false;
        }
        String hexColorPattern = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{8})$";
        Pattern pattern = Pattern.compile(hexColorPattern);
        Matcher matcher = pattern.matcher(color);
        return matcher.matches();
    }

    // Adds a stroke to a shape resource, which must inflate to a GradientDrawable or the cast
    // throws ClassCastException.
    public static Drawable setStrokeOnDrawable(Context context, int drawableResId, int color, int strokeWidthDp) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableResId);
        GradientDrawable shape;
        // Convert dp to pixels
        int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidthDp, context.getResources().getDisplayMetrics());

        if (drawable != null) {
            // Directly cast the drawable to GradientDrawable
            shape = (GradientDrawable) drawable;
            shape.setStroke(strokeWidth, color);
        } else {
            // Fallback when the drawable could not be loaded
            shape = new GradientDrawable();
        }
        return shape;
    }

    public static Drawable createRoundedDrawable(Context context, int drawableResId, int radiusDp, int color, int borderWidthDp, int borderColor) {
        // Copying the constant state and calling mutate gives this call its own drawable, so the
        // color, radius and stroke set here do not change other drawables loaded from the same
        // resource.
        Drawable drawable = AppCompatResources.getDrawable(context, drawableResId).getConstantState().newDrawable().mutate();
        GradientDrawable shape;
        // Convert dp to pixels
        int radius = (int) ViewUtils.dpToPx(radiusDp);

        if (drawable != null) {
            // Directly cast the drawable to GradientDrawable
            shape = (GradientDrawable) drawable;
            shape.setColor(color);
            shape.setCornerRadius(radius);
            shape.setStroke((int) ViewUtils.dpToPx(borderWidthDp), borderColor);
        } else {
            // Fallback when the drawable could not be loaded
            shape = new GradientDrawable();
        }
        return shape;
    }

    // Tints through the compat wrapper and returns it, which is the original drawable on platforms
    // where wrap returns the same instance.
    public static Drawable createTintedDrawable(Context context, int drawableRes, int color) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);

        if (drawable != null) {
            Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(wrappedDrawable, color);
            return wrappedDrawable;
        } else {
            return new GradientDrawable();
        }
    }

    // Expects a layer-list resource with layers tagged R.id.inner_circle and R.id.outer_circle. If
    // either layer is missing, the drawable is returned uncolored.
    public static Drawable createCheckCircleDrawable(Context context, int drawableRes, int color) {
        // Load the layer drawable
        LayerDrawable layerDrawable = (LayerDrawable) AppCompatResources.getDrawable(context, drawableRes);

        Drawable innerCircleDrawable = layerDrawable.findDrawableByLayerId(R.id.inner_circle);
        Drawable outerCircleDrawable = layerDrawable.findDrawableByLayerId(R.id.outer_circle);

        if (innerCircleDrawable != null && outerCircleDrawable != null) {
            // SRC_IN keeps the inner shape's alpha but paints it solid in the given color, while
            // the outer ring gets a stroke of 2 raw pixels, not dp.
            innerCircleDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            ((GradientDrawable) outerCircleDrawable).setStroke(2, color);
        }

        return layerDrawable;
    }

    // Works like setStrokeOnDrawable but also sets the fill color, with the same GradientDrawable
    // requirement and dp conversion.
    public static Drawable createStrokedDrawable(Context context, int drawableResId, int color, int strokeWidthDp, int backgroundColor) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableResId);
        GradientDrawable shape;
        // Convert dp to pixels
        int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidthDp, context.getResources().getDisplayMetrics());

        if (drawable != null) {
            // Directly cast the drawable to GradientDrawable
            shape = (GradientDrawable) drawable;
            shape.setStroke(strokeWidth, color);
            shape.setColor(backgroundColor);
        } else {
            // Fallback when the drawable could not be loaded
            shape = new GradientDrawable();
        }
        return shape;
    }

    // Below Lollipop these tint methods do not exist, so the bar keeps its default colors.
    public static void setProgressBackgroundColor(ProgressBar progressBar, int backgroundColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(backgroundColor));
            // SRC mode is applied only after a theme progress background has been parsed, so the
            // tint replaces the track color instead of blending with it. With the resource
            // default, the bar keeps whatever tint mode it already has.
            if (progressBackgroundColor != null) {
                progressBar.setProgressBackgroundTintMode(PorterDuff.Mode.SRC);
            }
        }
    }

    public static void setProgressColor(ProgressBar progressBar, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(ColorStateList.valueOf(color));
        }
    }


    public static void setCheckBoxTint(CheckBox checkBox, int tintColor) {
        // The unchecked and checked states map to the same color, so the box tint does not change
        // with its state.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_checked} // checked
        };

        int[] colors = new int[]{
                tintColor,
                tintColor
        };

        CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));
    }

    // defaultColor is a color resource id, not a color value. When colorString is null, the
    // resource is resolved and formatted as #aarrggbb, so 0xFF336699 becomes "#ff336699" and is
    // then parsed back. A non-null string goes straight to Color.parseColor, which throws
    // IllegalArgumentException on an unrecognized format.
    public static int parseColorOrDefault(Context context, String colorString, int defaultColor) {
        if (colorString == null) {
            colorString = String.format("#%08x", (0xffffffff & ContextCompat.getColor(context,defaultColor)));
        }
        return Color.parseColor(colorString);
    }

    // Walks every key of properties and copies valid hex values into the matching static field.
    // Unknown keys and invalid values are ignored, and fields for keys that are absent keep their
    // earlier values.
    public void parseColors(JSONObject properties) {
        for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
            String tag = it.next();
            try {
                // getString also turns non-string JSON values into text, which then fail the hex
                // check.
                String value = properties.getString(tag);
                if (ThemeHelper.isValidHexColor(value)) {
                    switch (tag) {
                        case "background":
                            ThemeHelper.backgroundColor = value;
                            break;
                        case "description":
                            ThemeHelper.descriptionColor = value;
                            break;
                        case "title":
                            ThemeHelper.titleColor = value;
                            break;
                        case "optionText":
                            ThemeHelper.optionTextColor = value;
                            break;
                        case "optionBackground":
                            ThemeHelper.optionBackgroundColor = value;
                            break;
                        case "optionBorder":
                            ThemeHelper.optionBorderColor = value;
                            break;
                        case "buttonBackground":
                            ThemeHelper.buttonBackgroundColor = value;
                            break;
                        case "buttonText":
                            ThemeHelper.buttonTextColor = value;
                            break;
                        case "progressValue":
                            ThemeHelper.progressValueColor = value;
                            break;
                        case "progressBackground":
                            ThemeHelper.progressBackgroundColor = value;
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
