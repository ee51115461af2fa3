/*
 * Shows a Material badge on an anchor view for a flow step, styled from the step's layout, and
 * removes it again. show builds the drawable from the step's offsets, colors and numeric text,
 * then posts the attach to the anchor. dismiss posts the detach and reports the step id to the
 * listener. Both update the attached flag that isShowing returns.
 */
package so.plotline.insights.FlowViews.BadgeView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;

import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.ThemeHelper;
import so.plotline.insights.Models.Step;
import so.plotline.insights.R;
import so.plotline.insights.StepRenderer;

public class BadgeFlowView implements StepRenderer.FlowView {
    public Activity activity;
    public StepRenderer.FlowActionListener actionListener;
    public View anchorView;
    public Step flowStep;
    public BadgeDrawable badgeDrawable;
    /**
     * Flips to true as soon as the attach is posted, not when it runs, so isShowing can report
     * true before the posted attach has run.
     */
    public boolean attached = false;

    public BadgeFlowView(Activity activity, View anchorView, Step flowStep, StepRenderer.FlowActionListener actionListener) {
        this.activity = activity;
        this.flowStep = flowStep;
        this.actionListener = actionListener;
        this.anchorView = anchorView;
    }

    @Override
    @SuppressLint("UnsafeExperimentalUsageError")
    public void show() {

        // Without an anchor nothing is created, so badgeDrawable keeps its previous value and the
        // listener is not called.
        if(this.anchorView == null) return;

        badgeDrawable = BadgeDrawable.create(new ContextThemeWrapper(activity, R.style.plotline_modal));
        badgeDrawable.setBadgeGravity(BadgeDrawable.TOP_END);
        // Offsets come in dp; intValue drops any fraction first and the cast truncates the pixel
        // result, so an offsetX of 4.7 is treated as 4 dp.
        badgeDrawable.setHorizontalOffset((int) ViewUtils.dpToPx(this.flowStep.layout.offsetX.intValue()));
        badgeDrawable.setVerticalOffset((int) ViewUtils.dpToPx(this.flowStep.layout.offsetY.intValue()));

        if (ThemeHelper.isValidHexColor(this.flowStep.layout.styles.bgColor)) {
            int bgColor = Color.parseColor(this.flowStep.layout.styles.bgColor);
            badgeDrawable.setBackgroundColor(bgColor);
        }

        // An empty or non-numeric text leaves the badge as a plain dot.
        if (!this.flowStep.layout.value.equals("")) {
            try {
                badgeDrawable.setNumber(Integer.parseInt(this.flowStep.layout.value));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        if (ThemeHelper.isValidHexColor(this.flowStep.layout.styles.fontColor)) {
            int textColor = Color.parseColor(this.flowStep.layout.styles.fontColor);
            badgeDrawable.setBadgeTextColor(textColor);
        }

        // A dismissAfter of zero reports the step to the listener right away, with the same
        // arguments dismiss uses.
        if (this.flowStep.dismissAfter == 0 && this.actionListener != null) {
            this.actionListener.onAction(this.flowStep.stepId, null, null, null, null, false);
        }

        try {
            // Attaching is posted to the anchor's queue, so it runs later; the try only covers the
            // queuing, not failures inside the attach.
            anchorView.post(() -> BadgeUtils.attachBadgeDrawable(badgeDrawable, anchorView));
            attached = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("UnsafeExperimentalUsageError")
    public void dismiss() {
        // Without an anchor, dismiss neither detaches nor notifies the listener.
        if(this.anchorView == null) return;

        try {
            anchorView.post(() -> BadgeUtils.detachBadgeDrawable(badgeDrawable, anchorView));
            attached = false;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (this.actionListener != null) {
            this.actionListener.onAction(this.flowStep.stepId, null, null, null, null, false);
        }
    }

    @Override
    public boolean isShowing() {
        return this.attached;
    }
}
