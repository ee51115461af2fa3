package so.plotline.insights.FlowViews.CoachmarkViews;

import android.app.Activity;
import android.graphics.Rect;

import so.plotline.insights.Models.Step;
import so.plotline.insights.StepRenderer;

/**
 * Holds what a CoachmarkView needs: the target rect in screen pixels, the texts, the circle
 * radius in dp, the step and the action listener. The step view itself is built by the view.
 */
public class CoachmarkBuilder {
    /**
     * In screen pixels. CoachmarkView subtracts its own screen position.
     */
    public Rect rect;
    public String title;
    public String description;
    /**
     * With the default 0, no clear circle is drawn, and only a touch exactly at the rect centre
     * counts as a target click.
     */
    public int radius = 0;
    public Step step;
    public Activity activity;
    public StepRenderer.FlowActionListener actionListener;

    /**
     * Reached only through fromRect. setStep must be called before a CoachmarkView is built,
     * because its constructor reads builder.step.
     */
    private CoachmarkBuilder(Rect rect, String title, String description) {
        this.rect = rect;
        this.title = title;
        this.description = description;
    }

    public static CoachmarkBuilder fromRect(Rect rect, String title, String description) {
        return new CoachmarkBuilder(rect, title, description);
    }

    /**
     * The radius is in dp; CoachmarkView converts it with ViewUtils.dpToPx.
     */
    public CoachmarkBuilder setRadius(int radius) {
        this.radius = radius;
        return this;
    }

    public CoachmarkBuilder setStep(Step step, Activity activity) {
        this.step = step;
        this.activity = activity;
        return this;
    }

    public CoachmarkBuilder setActionListener(StepRenderer.FlowActionListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }
}
