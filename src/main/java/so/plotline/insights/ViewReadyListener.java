/*
 * Receives the on-screen position of an anchored step's element and turns it into a FlowView for
 * that step. A missing position does nothing. An element that is off screen finishes the step at
 * once through onStepDone. BADGE, COACHMARK, TOOLTIP and SPOTLIGHT each get their own view, and
 * the result goes to the view handle listener; other types produce nothing. CoachmarkEventListener
 * reads step and actionListener back from this object to report coachmark events.
 */
package so.plotline.insights;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import so.plotline.insights.FlowViews.BadgeView.BadgeFlowView;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkBuilder;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.FlowViews.TooltipViews.TooltipView;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Models.ViewPosition;

/**
 * Holds everything showStep passed in, so the view can be built once the asynchronous position
 * lookup completes.
 */
public class ViewReadyListener implements PlotlineViewPositionCompleteListener {
    public final StepRenderer.StepListener stepListener;
    public final Step step;
    public final Activity activity;
    public final StepRenderer.FlowActionListener actionListener;
    public final StepRenderer.ViewHandleListener viewHandleListener;

    public ViewReadyListener(StepRenderer.StepListener stepListener, Step step, Activity activity, StepRenderer.FlowActionListener actionListener, StepRenderer.ViewHandleListener viewHandleListener) {
        this.stepListener = stepListener;
        this.step = step;
        this.activity = activity;
        this.actionListener = actionListener;
        this.viewHandleListener = viewHandleListener;
    }

    @Override
    public void onViewReady(@Nullable ViewPosition viewPosition) {
        // No position was found, so the step is neither shown nor reported done.
        if (viewPosition == null) {
            return;
        }
        RectF elementRectPx = viewPosition.getScreenRect();
        // Both rects come from the same screen rect, so the window area equals the element's own
        // bounds.
        RectF windowRectPx = viewPosition.getScreenRect();

        // An element outside the screen is reported done instead of being pointed at.
        if (!ViewUtils.isOnScreen(elementRectPx)) {
            if (stepListener != null) {
                stepListener.onStepDone(step.stepId);
            }
            return;
        }

        if (elementRectPx == null || windowRectPx == null) {
            return;
        }
        StepRenderer.FlowView flowView = null;

        switch (step.stepType) {
            case "BADGE":
                // The badge attaches to the target view itself, looked up again by fragment and
                // element id, rather than to the rect.
                flowView = new BadgeFlowView(activity
                        , PlotlineInternal.getInstance().getViewPositionCallback().getView(activity, step.clientFragmentId
                        , step.clientElementId)
                        , step
                        , actionListener
                );
                break;
            case "COACHMARK": {
                // The radius is half the element's width in pixels passed through pxToDp: a
                // 200-pixel-wide element gives pxToDp(100).
                final CoachmarkBuilder builder = CoachmarkBuilder.fromRect(new Rect((int) windowRectPx.left, (int) windowRectPx.top, (int) windowRectPx.right, (int) windowRectPx.bottom), "", "")
                        .setRadius((int) ViewUtils.pxToDp(((elementRectPx.right - elementRectPx.left) / 2f)))
                        .setStep(step, activity)
                        .setActionListener(actionListener)
                        ;
                final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
                final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                final ViewGroup contentView = decorView.findViewById(android.R.id.content);
                final CoachmarkView coachmarkView = new CoachmarkView(activity,
                        decorView, contentView, builder, new CoachmarkEventListener(this));

                flowView = new StepRenderer.FlowView() {
                    @Override
                    public void show() {
                        // Added to the decor view at full size, so the coachmark covers the whole
                        // window rather than only the content view.
                        decorView.addView(coachmarkView, layoutParams);
                    }

                    @Override
                    public void dismiss() {
                        coachmarkView.dismiss(true);
                    }

                    @Override
                    public boolean isShowing() {
                        return coachmarkView != null && coachmarkView.isShowing();
                    }
                };
                break;
            }
            case "TOOLTIP":
            case "SPOTLIGHT":
                flowView = new TooltipView.TooltipBuilder(activity)
                        .setStep(step)
                        .setWindowRect(windowRectPx)
                        .setElementRect(elementRectPx)
                        .setActionListener(actionListener)
                        .build();
                break;
            default:
                return;
        }

        // Reached only by the four handled types, each of which has assigned flowView.
        viewHandleListener.onHandle(flowView);
    }
}
