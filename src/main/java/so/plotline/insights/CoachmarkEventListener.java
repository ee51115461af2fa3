/*
 * Turns coachmark interactions into step actions for the step held by readyListener. A target
 * click or cancel reports the step with requireDismiss true, so the active view is also dismissed.
 * A dismissal reports it with false, since the coachmark is already going away. Type, effect and
 * target are all null, so no flow action is saved and no effect branch runs.
 */
package so.plotline.insights;

import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;

public class CoachmarkEventListener extends CoachmarkView.CoachmarkEventAdapter {
    public final ViewReadyListener readyListener;

    public CoachmarkEventListener(ViewReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    @Override
    public void onTargetClick(CoachmarkView view) {
        super.onTargetClick(view);
        if (readyListener.actionListener != null) {
            readyListener.actionListener.onAction(readyListener.step.stepId, null, null, null, null, true);
        }
    }

    @Override
    public void onCancel(CoachmarkView view) {
        super.onCancel(view);
        if (readyListener.actionListener != null) {
            readyListener.actionListener.onAction(readyListener.step.stepId, null, null, null, null, true);
        }
    }

    @Override
    public void onDismissed(CoachmarkView view, boolean isSwipe) {
        super.onDismissed(view, isSwipe);
        if (readyListener.actionListener != null) {
            readyListener.actionListener.onAction(readyListener.step.stepId, null, null, null, null, false);
        }
    }
}
