package so.plotline.insights.FlowViews.TooltipViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.ThemeHelper;
import so.plotline.insights.Models.Step;
import so.plotline.insights.StepRenderer;

/**
 * Shows a step's view in a full-window overlay on the activity's decor view. MODAL steps are
 * centred; TOOLTIP and SPOTLIGHT steps sit beside the element rect with an arrow pointing at it.
 */
public class TooltipView implements StepRenderer.FlowView {
    public Activity activity;
    public Step step;
    /**
     * Window and element rects are in screen pixels. Positioning uses the element rect only.
     */
    public RectF windowRect;
    public RectF elementRect;
    public StepRenderer.FlowActionListener actionListener;

    public FrameLayout overlay;
    public View stepView;
    public ArrowView arrowView;
    public BackdropView backdropView;
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public TooltipView(Activity activity, Step step, RectF windowRect, RectF elementRect, StepRenderer.FlowActionListener actionListener) {
        this.activity = activity;
        this.step = step;
        this.windowRect = windowRect;
        this.elementRect = elementRect;
        this.actionListener = actionListener;
    }

    /**
     * Builds the step view and adds the overlay to the decor view. Does nothing when the view
     * cannot be built or the overlay is already showing.
     */
    @Override
    public void show() {
        // Stops repeated show calls from adding a second overlay.
        if (isShowing()) {
            return;
        }
        stepView = FlowViewBuilder.buildView(activity, step, actionListener);
        if (stepView == null) {
            return;
        }
        // The constant comes first, so a null stepType is simply not MODAL.
        final boolean isModal = "MODAL".equals(step.stepType);
        overlay = new FrameLayout(activity);

        // An invalid colour means no backdrop here, whereas CoachmarkView falls back to a default
        // colour.
        if (step.showBackdrop && ThemeHelper.isValidHexColor(step.backdropColor)) {
            backdropView = new BackdropView(activity, Color.parseColor(step.backdropColor));
            overlay.addView(backdropView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Added after the backdrop, so FrameLayout draws it on top.
        overlay.addView(stepView);

        // addView without params gives FrameLayout.LayoutParams, so the cast holds. The gravity
        // takes effect on the first layout.
        if (isModal) {
            ((FrameLayout.LayoutParams) stepView.getLayoutParams()).gravity = Gravity.CENTER;
        } else {
            int color = Color.TRANSPARENT;
            // An invalid background colour leaves the arrow transparent.
            if (ThemeHelper.isValidHexColor(step.layout.styles.bgColor)) {
                color = Color.parseColor(step.layout.styles.bgColor);
            }
            String side = getSide();
            // The cast truncates: 12.7 px becomes 12.
            int arrowWidth = (int) ViewUtils.dpToPx(step.arrowWidth);
            int arrowHeight = (int) ViewUtils.dpToPx(step.arrowHeight);
            arrowView = new ArrowView(activity, color, side);
            // Arrows on the LEFT or RIGHT point sideways, so their box is turned.
            if (side.equals("LEFT") || side.equals("RIGHT")) {
                // For example, arrowWidth 16 dp and arrowHeight 8 dp give an 8×16 dp box for side
                // arrows and a 16×8 dp box for top and bottom ones.
                overlay.addView(arrowView, new FrameLayout.LayoutParams(arrowHeight, arrowWidth));
            } else {
                overlay.addView(arrowView, new FrameLayout.LayoutParams(arrowWidth, arrowHeight));
            }
        }

        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        // MATCH_PARENT makes the overlay cover the whole window.
        decorView.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Placed again on every layout, so a step view that changes size (e.g. a late image)
        // stays beside the element. Removed in dismiss.
        layoutListener = this::position;
        overlay.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Removes the overlay and reports the step to the listener with requireDismiss false, as
     * BottomSheetFlowFragment.onDismiss does. Does nothing when not showing.
     */
    @Override
    public void dismiss() {
        if (!isShowing()) {
            return;
        }
        // The listener is removed before the overlay is detached, so position never runs after
        // dismissal.
        ViewUtils.removeLayoutListener(overlay, layoutListener);
        ((ViewGroup) overlay.getParent()).removeView(overlay);
        if (actionListener != null) {
            actionListener.onAction(step.stepId, null, null, null, null, false);
        }
    }

    @Override
    public boolean isShowing() {
        // Based on attachment: an overlay removed elsewhere counts as not showing, so dismiss then
        // reports nothing.
        return overlay != null && overlay.getParent() != null;
    }

    /**
     * The step's position as TOP, BOTTOM, LEFT or RIGHT. START and END count as LEFT and RIGHT;
     * anything else is TOP.
     */
    public String getSide() {
        // Matching is case-sensitive, so "bottom" gives TOP.
        switch (step.position) {
            case "BOTTOM":
                return "BOTTOM";
            case "LEFT":
            case "START":
                return "LEFT";
            case "RIGHT":
            case "END":
                return "RIGHT";
            default:
                return "TOP";
        }
    }

    /**
     * Moves the element rect from screen coordinates into the overlay's, then places the step
     * view and arrow beside it, clamped into the overlay.
     */
    public void position() {
        int[] location = new int[2];
        overlay.getLocationOnScreen(location);
        // Works on a copy so elementRect stays in screen coordinates; each layout offsets a fresh
        // copy.
        RectF element = new RectF(elementRect);
        element.offset(-location[0], -location[1]);

        // Only SPOTLIGHT cuts a hole; other step types keep a full backdrop.
        if (backdropView != null && "SPOTLIGHT".equals(step.stepType)) {
            backdropView.hole = element;
            backdropView.invalidate();
        }
        // Only MODAL steps have no arrow. Gravity centres them, so there is nothing to place.
        if (arrowView == null) {
            return;
        }

        int overlayWidth = overlay.getWidth();
        int overlayHeight = overlay.getHeight();
        int viewWidth = stepView.getWidth();
        int viewHeight = stepView.getHeight();
        // Read from the layout params, which already hold the swapped box for side arrows.
        int arrowWidth = arrowView.getLayoutParams().width;
        int arrowHeight = arrowView.getLayoutParams().height;
        float centerX = element.centerX();
        float centerY = element.centerY();

        float arrowX, arrowY, viewX, viewY;
        switch (arrowView.side) {
            case "BOTTOM":
                arrowX = centerX - arrowWidth / 2f;
                arrowY = element.bottom;
                viewX = centerX - viewWidth / 2f;
                // The step view sits past the arrow. For example, element.bottom 500 and
                // arrowHeight 24 put the arrow at 500 and the view at 524.
                viewY = element.bottom + arrowHeight;
                break;
            case "LEFT":
                arrowX = element.left - arrowWidth;
                arrowY = centerY - arrowHeight / 2f;
                viewX = element.left - arrowWidth - viewWidth;
                viewY = centerY - viewHeight / 2f;
                break;
            case "RIGHT":
                arrowX = element.right;
                arrowY = centerY - arrowHeight / 2f;
                viewX = element.right + arrowWidth;
                viewY = centerY - viewHeight / 2f;
                break;
            default:
                arrowX = centerX - arrowWidth / 2f;
                arrowY = element.top - arrowHeight;
                viewX = centerX - viewWidth / 2f;
                viewY = element.top - arrowHeight - viewHeight;
                break;
        }

        // Each view is clamped on its own, so when one hits an edge the arrow can part from the
        // step view.
        ViewUtils.setViewX(stepView, clamp(viewX, overlayWidth - viewWidth));
        ViewUtils.setViewY(stepView, clamp(viewY, overlayHeight - viewHeight));
        ViewUtils.setViewX(arrowView, clamp(arrowX, overlayWidth - arrowWidth));
        ViewUtils.setViewY(arrowView, clamp(arrowY, overlayHeight - arrowHeight));
    }

    /**
     * Keeps value between 0 and max; a negative max gives 0.
     */
    public static int clamp(float value, int max) {
        // The value is truncated toward zero. For example, -30 gives 0, 900 with max 700 gives
        // 700, and any value with max -50 gives 0.
        return (int) Math.max(0, Math.min(value, max));
    }

    /**
     * Filled triangle in the step's background colour. side is where the step view sits, so the
     * tip points the other way, at the element.
     */
    public static class ArrowView extends View {
        public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public Path path = new Path();
        public String side;

        public ArrowView(Context context, int color, String side) {
            super(context);
            this.side = side;
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            path.reset();
            // For example, BOTTOM puts the base on the bottom edge and the tip at the top centre,
            // pointing up at the element.
            switch (side) {
                case "BOTTOM":
                    path.moveTo(0, h);
                    path.lineTo(w, h);
                    path.lineTo(w / 2f, 0);
                    break;
                case "LEFT":
                    path.moveTo(0, 0);
                    path.lineTo(0, h);
                    path.lineTo(w, h / 2f);
                    break;
                case "RIGHT":
                    path.moveTo(w, 0);
                    path.lineTo(w, h);
                    path.lineTo(0, h / 2f);
                    break;
                default:
                    path.moveTo(0, 0);
                    path.lineTo(w, 0);
                    path.lineTo(w / 2f, h);
                    break;
            }
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Fills the backdrop colour over the whole view. With a hole set (SPOTLIGHT), the four rects
     * around it are filled instead, so the hole stays uncovered.
     */
    public static class BackdropView extends View {
        public Paint paint = new Paint();
        public RectF hole = null;

        public BackdropView(Context context, int color) {
            super(context);
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            if (hole == null) {
                canvas.drawRect(0, 0, w, h, paint);
                return;
            }
            // The side rects span only the hole's height, so no area is painted twice; overlapping
            // draws of a translucent colour would be darker.
            canvas.drawRect(0, 0, w, hole.top, paint);
            canvas.drawRect(0, hole.bottom, w, h, paint);
            canvas.drawRect(0, hole.top, hole.left, hole.bottom, paint);
            canvas.drawRect(hole.right, hole.top, w, hole.bottom, paint);
        }
    }

    /**
     * Collects the step, rects and listener, then builds the TooltipView.
     */
    public static class TooltipBuilder {
        public Activity activity;
        public Step step;
        public RectF windowRect;
        public RectF elementRect;
        public StepRenderer.FlowActionListener actionListener;

        public TooltipBuilder(Activity activity) {
            this.activity = activity;
        }

        public TooltipBuilder setStep(Step step) {
            this.step = step;
            return this;
        }

        public TooltipBuilder setWindowRect(RectF windowRect) {
            this.windowRect = windowRect;
            return this;
        }

        public TooltipBuilder setElementRect(RectF elementRect) {
            this.elementRect = elementRect;
            return this;
        }

        public TooltipBuilder setActionListener(StepRenderer.FlowActionListener actionListener) {
            this.actionListener = actionListener;
            return this;
        }

        /**
         * No checks are made here. show() needs the activity and step, and position() needs
         * elementRect.
         */
        public TooltipView build() {
            return new TooltipView(activity, step, windowRect, elementRect, actionListener);
        }
    }
}
