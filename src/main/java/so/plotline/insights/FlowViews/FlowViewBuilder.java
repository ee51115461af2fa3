/*
 * Turns a step's nested Layout model into a tree of Android views, with styling and click
 * handling. buildView themes the context and hands the root layout to buildStepView, which picks a
 * view type from layoutType and calls itself for each child of a container. Sizes, margins,
 * padding, radii and strokes are given in dp and converted with ViewUtils.dpToPx, while text gets
 * its colors, font and HTML decorations from applyTextStyles. Images are returned empty and filled
 * in later by ImageLoadTask on a background thread. Button and close-button clicks report the step
 * id to the FlowActionListener.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import so.plotline.insights.Helpers.FontCache;
import so.plotline.insights.Helpers.ThemeHelper;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Models.Styles;
import so.plotline.insights.R;
import so.plotline.insights.StepRenderer;

/**
 * Has only static methods and one nested task class, so no state is shared between builds except
 * the views and models passed in.
 */
public class FlowViewBuilder {


    /**
     * Building always starts from step.layout, so the reference check for the close button in
     * buildStepView holds for this top-level call only.
     */
    public static View buildView(Context context, Step step, StepRenderer.FlowActionListener listener) {
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.plotline_modal);
        return buildStepView(themedContext, step.layout, step, listener);
    }

    /**
     * Returns null for any layoutType that no case matches, and a null layoutType throws, since a
     * Java switch on a null String does. Every branch reads layout.styles, so styles must not be
     * null.
     */
    public static View buildStepView(Context context, Layout layout, Step step, StepRenderer.FlowActionListener listener) {
        Styles styles = layout.styles;

        switch (layout.layoutType) {
            case "CONTAINER":
                // The card draws corners and the stroke, and the inner LinearLayout holds the
                // children and the background color.
                MaterialCardView card = new MaterialCardView(context);


                LinearLayout linearLayout = new LinearLayout(context);
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, layout.layoutWeight);

                FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                linearLayout.setLayoutParams(linearLayoutParams);
                linearLayout.setOrientation(parseOrientation(layout.layoutDirection));
                // The two alignments are OR-ed into one gravity, so alignX "END" with alignY
                // "BOTTOM" places the children in the bottom-end corner.
                linearLayout.setGravity(parseGravity(layout.alignX) | parseGravity(layout.alignY));


                // Children are built in list order with the same step and listener. A null child
                // makes this container return null too, and that null passes up through every
                // enclosing container, so one unsupported element anywhere drops the whole step
                // view.
                for (Layout childLayout : layout.layouts) {
                    View childView = buildStepView(context, childLayout, step, listener);
                    if (childView != null) {
                        linearLayout.addView(childView);
                    } else {
                        return null;
                    }
                }

                // applySize sizes the inner layout. Only the -1 match-parent case is copied onto
                // the card below, so a fixed dp size stays on the inner layout and the card wraps
                // it.
                applySize(linearLayout, layout.width, layout.height);
                if (layout.width == -1) {
                    cardParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }

                if (layout.height == -1) {
                    cardParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }

                // A missing or invalid hex leaves the inner layout without a background, and the
                // card stays transparent.
                if (ThemeHelper.isValidHexColor(styles.bgColor)) {
                    linearLayout.setBackgroundColor(Color.parseColor(styles.bgColor));
                }

                card.setLayoutParams(cardParams);
                card.setCardBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                // This picks the FrameLayout overload. Margins go on the card's own params,
                // outside the stroke, and padding goes on the inner layout, inside it.
                applyMarginsAndPadding(linearLayout, cardParams, layout);


                card.addView(linearLayout);


                // A null radius or stroke size leaves the MaterialCardView default for that
                // property.
                if (styles.borderRadius != null) {
                    card.setRadius(ViewUtils.dpToPx(styles.borderRadius));
                }
                if (styles.borderSize != null) {
                    card.setStrokeWidth((int) ViewUtils.dpToPx(styles.borderSize));
                }
                if (ThemeHelper.isValidHexColor(styles.borderColor)) {
                    card.setStrokeColor(Color.parseColor(styles.borderColor));
                }

                // A zero elevation removes the card's shadow. Below Lollipop the call is skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    card.setCardElevation(0);
                }

                // The close button goes only on the step's root container
                if (step != null && step.showCloseButton && step.layout == layout) {
                    ImageView closeIcon = new ImageView(context);
                    closeIcon.setImageResource(R.drawable.plotline_ic_close);
                    if (ThemeHelper.isValidHexColor(step.closeButtonColor)) {
                        // When the color is valid, a tinted copy replaces the untinted image set
                        // just above.
                        closeIcon.setImageDrawable(ThemeHelper.createTintedDrawable(context, R.drawable.plotline_ic_close, Color.parseColor(step.closeButtonColor)));
                    }
                    closeIcon.setAdjustViewBounds(true);
                    closeIcon.setScaleType(ImageView.ScaleType.FIT_XY);

                    MaterialCardView closeBtnContainer = new MaterialCardView(context);
                    // The button is square. A closeButtonSize of 24 on a screen of density 2.0
                    // gives a 48 by 48 px button.
                    FrameLayout.LayoutParams closeBtnParams = new FrameLayout.LayoutParams((int) ViewUtils.dpToPx(step.closeButtonSize), (int) ViewUtils.dpToPx(step.closeButtonSize));

                    closeBtnContainer.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                    closeBtnContainer.setRadius(360);
                    closeBtnParams.setMargins(0, (int) ViewUtils.dpToPx(8), (int) ViewUtils.dpToPx(8), 0);
                    // END gravity, together with 8 dp top and end margins, places the button in
                    // the card's top-end corner.
                    closeBtnParams.gravity = Gravity.END;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        closeBtnContainer.setElevation(0);
                    }
                    closeBtnContainer.setLayoutParams(closeBtnParams);
                    closeBtnContainer.addView(closeIcon);
                    closeBtnContainer.setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onAction(step.stepId, null, null, null, null, true);
                        }
                    });

                    // It is added after the inner layout, so within the card it is drawn over the
                    // content.
                    card.addView(closeBtnContainer);
                }

                return card;

            case "TEXT":
                // TEXT and BUTTON are built in the same way, and only BUTTON gets a click
                // listener.
                MaterialTextView textView = new MaterialTextView(context);
                LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, layout.layoutWeight);
                textView.setLayoutParams(textViewParams);
                // applySize writes into getLayoutParams(), so the params must be set first or that
                // call returns null and throws.
                applySize(textView, layout.width, layout.height);
                applyTextStyles(context, layout, styles, textView);
                applyMarginsAndPadding(textView, textViewParams, layout);
                return textView;


            case "BUTTON":
                MaterialTextView button = new MaterialTextView(context);
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, layout.layoutWeight);
                button.setLayoutParams(buttonParams);
                applySize(button, layout.width, layout.height);
                applyTextStyles(context, layout, styles, button);
                applyMarginsAndPadding(button, buttonParams, layout);

                if (layout.onAction != null) {
                    // The lambda reads layout.onAction when clicked, not when it is built.
                    button.setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onAction(step.stepId, layout.onAction.action, layout.onAction.effect, layout.onAction.target, layout.onAction.platform, true);
                        }
                    });
                } else {
                    // Every button is clickable even without an action, and such a click reports
                    // null action fields.
                    button.setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onAction(step.stepId, null, null, null, null, true);
                        }
                    });
                }


                return button;


            case "SHAPEABLEIMAGE":
                ShapeableImageView shapeableImage = new ShapeableImageView(context);
                LinearLayout.LayoutParams shapeableImageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, layout.layoutWeight);
                // For images, gravity sets the view's place inside its parent LinearLayout. For
                // text it aligns the content inside the view.
                shapeableImageParams.gravity = parseGravity(layout.alignX) | parseGravity(layout.alignY);
                shapeableImage.setLayoutParams(shapeableImageParams);
                applyMarginsAndPadding(shapeableImage, shapeableImageParams, layout);
                applySize(shapeableImage, layout.width, layout.height);

                if (styles.borderRadius != null) {
                    // withCornerSize gives all four corners the same radius.
                    shapeableImage.setShapeAppearanceModel(shapeableImage.getShapeAppearanceModel().withCornerSize(ViewUtils.dpToPx(styles.borderRadius)));
                }

                if (ThemeHelper.isValidHexColor(styles.bgColor)) {
                    shapeableImage.setBackgroundColor(Color.parseColor(styles.bgColor));
                }

                // FIT_XY stretches the bitmap to the view's bounds and ignores its aspect ratio.
                shapeableImage.setScaleType(ImageView.ScaleType.FIT_XY);

                // layout.value holds the image URL. The view is returned before the download ends.
                // THREAD_POOL_EXECUTOR lets several images load in parallel, where AsyncTask's
                // default executor would run them one at a time.
                new ImageLoadTask(layout.value, shapeableImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                return shapeableImage;

            case "IMAGE":
                // A plain ImageView has no shape model, so borderRadius has no effect in this
                // branch.
                ImageView imageView = new ImageView(context);
                LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, layout.layoutWeight);
                imageViewParams.gravity = parseGravity(layout.alignX) | parseGravity(layout.alignY);
                imageView.setLayoutParams(imageViewParams);
                applyMarginsAndPadding(imageView, imageViewParams, layout);
                applySize(imageView, layout.width, layout.height);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                if (ThemeHelper.isValidHexColor(styles.bgColor)) {
                    imageView.setBackgroundColor(Color.parseColor(styles.bgColor));
                }

                new ImageLoadTask(layout.value, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                return imageView;

        }
        // This null is what a parent container checks for before it discards itself.
        return null;
    }

    /**
     * Any value other than "HORIZONTAL" gives vertical. A null value throws.
     */
    public static int parseOrientation(String direction) {
        switch (direction) {
            case "HORIZONTAL":
                return LinearLayout.HORIZONTAL;
            default:
                return LinearLayout.VERTICAL;
        }
    }

    // Used for both text gravity and layout gravity
    public static int parseGravity(String gravityString) {
        // Unknown values give NO_GRAVITY, and null throws.
        switch (gravityString) {
            case "TOP":
                return Gravity.TOP;
            case "END":
                return Gravity.END;
            case "START":
                return Gravity.START;
            case "BOTTOM":
                return Gravity.BOTTOM;
            // CENTER sets both axes. At the call sites an axis value OR-ed with it wins on that
            // axis, so alignX "CENTER" with alignY "TOP" gives top, centered horizontally.
            case "CENTER":
                return Gravity.CENTER;
            default:
                return Gravity.NO_GRAVITY;
        }
    }

    /**
     * A null decoration list throws in buildDecoratedText when its size is read.
     */
    public static void setDecoratedText(List<String> textDecoration, MaterialTextView textView, String textToDecorate) {
        CharSequence processedText = buildDecoratedText(textDecoration, textToDecorate);
        textView.setText(processedText);
    }

    /**
     * Wraps the text in HTML tags, one for each style in the list, in list order. For example,
     * ["BOLD","ITALIC"] gives <b><i>text</i></b>. An empty list adds no tags.
     */
    public static CharSequence buildDecoratedText(List<String> textDecoration, String textToDecorate) {
        StringBuilder openingTags = new StringBuilder();
        StringBuilder closingTags = new StringBuilder();

        // Entries that are not one of the four names are ignored. Duplicates add a tag each time,
        // so ["BOLD","BOLD"] gives <b><b>text</b></b>.
        for (int i = 0; i < textDecoration.size(); i++) {
            if (textDecoration.get(i).equals("BOLD")) {
                openingTags.append("<b>");
                // Inserting at index 0 puts the newest closing tag first. For ["BOLD","ITALIC"]
                // the closing string becomes </i></b>.
                closingTags.insert(0, "</b>");
            }
            if (textDecoration.get(i).equals("ITALIC")) {
                openingTags.append("<i>");
                closingTags.insert(0, "</i>");
            }
            if (textDecoration.get(i).equals("UNDERLINE")) {
                openingTags.append("<u>");
                closingTags.insert(0, "</u>");
            }
            if (textDecoration.get(i).equals("STRIKETHROUGH")) {
                openingTags.append("<s>");
                closingTags.insert(0, "</s>");
            }
        }

        // Closing tags are added in reverse order, so the tags nest. The content itself is also
        // parsed as HTML, so markup inside it is interpreted.
        String finalText = openingTags.toString() + textToDecorate + closingTags.toString();
        // A null textToDecorate becomes the word "null" in the concatenation above and is shown as
        // that text.
        return Html.fromHtml(finalText);
    }

    public static void applyTextStyles(Context context, Layout layout, Styles styles, MaterialTextView textView) {
        // The rounded background is applied only when all four values are present and valid. If
        // any one is missing, even a valid bgColor is not applied, and the theme's background
        // stays.
        if (ThemeHelper.isValidHexColor(styles.bgColor) &&
                styles.borderSize != null &&
                styles.borderRadius != null &&
                ThemeHelper.isValidHexColor(styles.borderColor)) {
            textView.setBackground(ThemeHelper.createRoundedDrawable(context, R.drawable.plotline_corner_radius,
                    styles.borderRadius,
                    Color.parseColor(styles.bgColor),
                    styles.borderSize,
                    Color.parseColor(styles.borderColor)));
        }

        if (styles.fontSize != null) {
            // Sizes in sp scale with the user's font-size setting.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, styles.fontSize);
        }

        if (ThemeHelper.isValidHexColor(styles.fontColor)) {
            textView.setTextColor(Color.parseColor(styles.fontColor));
        }

        if ((styles.fontSpacing != null) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Letter spacing is in ems, and it is skipped below Lollipop.
            textView.setLetterSpacing(styles.fontSpacing);
        }

        // Keeps the text as written even if the theme sets all caps.
        textView.setAllCaps(false);
        textView.setGravity(parseGravity(layout.alignX) | parseGravity(layout.alignY));

        setDecoratedText(styles.textDecoration, textView, layout.value);

        // An empty fontFamily keeps the default typeface. A null fontFamily throws.
        if (!styles.fontFamily.equals("")) {
            textView.setTypeface(FontCache.loadTypeface(context, styles.fontFamily));
        }
    }

    /**
     * Positive values are dp, so a width of 100 at density 3.0 becomes 300 px, and -1 means match
     * parent. Zero and other negative values leave the params as they were, which is WRAP_CONTENT
     * from every caller here. The view must already have layout params.
     */
    public static void applySize(View view, int width, int height) {
        if (width > 0) {
            view.getLayoutParams().width = (int) ViewUtils.dpToPx(width);
        }
        if (height > 0) {
            view.getLayoutParams().height = (int) ViewUtils.dpToPx(height);
        }
        if (width == -1) {
            view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (height == -1) {
            view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * The margin and padding arrays are read as top, right, bottom, left. For example, margin
     * [4,8,12,16] gives left 16, top 4, right 8 and bottom 12 dp. Each array needs at least four
     * entries.
     */
    public static void applyMarginsAndPadding(View view, LinearLayout.LayoutParams params, Layout layout) {
        params.setMargins(
                (int) ViewUtils.dpToPx(layout.margin[3]), // Left
                (int) ViewUtils.dpToPx(layout.margin[0]), // Top
                (int) ViewUtils.dpToPx(layout.margin[1]), // Right
                (int) ViewUtils.dpToPx(layout.margin[2])  // Bottom
        );

        view.setPadding(
                (int) ViewUtils.dpToPx(layout.padding[3]), // Left
                (int) ViewUtils.dpToPx(layout.padding[0]), // Top
                (int) ViewUtils.dpToPx(layout.padding[1]), // Right
                (int) ViewUtils.dpToPx(layout.padding[2])  // Bottom
        );
    }

    /**
     * Same mapping as the LinearLayout overload, used for the card, whose own params are
     * FrameLayout params.
     */
    public static void applyMarginsAndPadding(View view, FrameLayout.LayoutParams params, Layout layout) {
        params.setMargins(
                (int) ViewUtils.dpToPx(layout.margin[3]), // Left
                (int) ViewUtils.dpToPx(layout.margin[0]), // Top
                (int) ViewUtils.dpToPx(layout.margin[1]), // Right
                (int) ViewUtils.dpToPx(layout.margin[2])  // Bottom
        );

        view.setPadding(
                (int) ViewUtils.dpToPx(layout.padding[3]), // Left
                (int) ViewUtils.dpToPx(layout.padding[0]), // Top
                (int) ViewUtils.dpToPx(layout.padding[1]), // Right
                (int) ViewUtils.dpToPx(layout.padding[2])  // Bottom
        );
    }

    /**
     * Downloads one bitmap per task and sets it on the view, then closes the stream and the
     * connection.
     */
    public static class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Both fields are set once by the constructor and read on different threads: the URL in
         * the background and the view on the main thread.
         */
        public String imageUrl;
        public ImageView imageView;

        public ImageLoadTask(String imageUrl, ImageView imageView) {
            this.imageUrl = imageUrl;
            this.imageView = imageView;
        }


        @Override
        public Bitmap doInBackground(Void... params) {
            // Any failure, such as a malformed URL, a network error or an HTTP error status, is
            // printed and ends in the null return below. decodeStream may also return null for
            // data it cannot decode.
            HttpURLConnection connection = null;
            try {
                URL url = new URL(imageUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                // try-with-resources closes the stream before the finally block disconnects.
                try (InputStream input = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(input);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        /**
         * AsyncTask runs this on the main thread, so the view can be touched here. A null bitmap
         * leaves the view with no image.
         */
        @Override
        public void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            imageView.setImageBitmap(bitmap);
        }
    }
}
