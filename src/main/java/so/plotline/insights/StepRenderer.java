/*
 * Renders one flow step at a time and routes user actions on it back to the flow. startFlow waits
 * step.delay and then calls showStep. For an anchored step, showStep asks the view-position
 * callback to find the element and hands on to ViewReadyListener; bottom sheets and centred modals
 * are built directly. The resulting FlowView returns through a ViewHandleListener, which stores
 * it, shows it unless a study is already shown, and schedules auto-dismiss. The singleton holds
 * the current step id, the active view and the auto-dismiss task, so actions from any other step
 * are ignored. For test users it also places a draggable floating button whose dragged position is
 * kept in offsetX/offsetY.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import so.plotline.insights.FlowViews.BottomSheetViews.BottomSheetFlowFragment;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.TooltipViews.TooltipView;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Modal.DraggableFloatingButton;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Tasks.DelayedRunnableTask;
import so.plotline.insights.Tasks.ScreenshotTask;

/**
 * StepRenderer shows a step of a flow: a tooltip, spotlight, coachmark, badge, bottom sheet or modal.
 */

public class StepRenderer {
    /**
     * Created lazily by getInstance with a plain null check and no locking.
     */
    public static StepRenderer instance;
    /**
     * Last FlowView given to startFlow's handle listener. It is dismissed by actions with
     * requireDismiss set and by the auto-dismiss task.
     */
    public FlowView activeViewHandle = null;
    /**
     * Pending timer that dismisses the active view after step.dismissAfter. It is cancelled when
     * an action for the current step arrives.
     */
    public DelayedRunnableTask autoDismissTask = null;
    /**
     * Id of the step most recently passed to showStep. onAction compares against it, so views left
     * over from earlier steps cannot drive the flow.
     */
    public String currentStepId = "";
    /**
     * Floating button position saved on drag. A value of 0 counts as unset, so a button dragged
     * exactly to x=0 or y=0 falls back to the default placement for that axis.
     */
    public float offsetX = 0, offsetY = 0;

    /**
     * Common handle over the different step views, so startFlow and onAction can show, dismiss and
     * query them alike.
     */
    public interface FlowView {
        void show();
        void dismiss();
        boolean isShowing();
    }

    public interface IdCallback {
        void onId(String id);
    }

    /**
     * effect selects the SKIP, END or REDIRECT handling. requireDismiss says whether the handler
     * must dismiss the current view itself.
     */
    public interface FlowActionListener {
        void onAction(String stepId, @Nullable String type, @Nullable String effect, @Nullable String target
                , @Nullable String targetType, boolean requireDismiss);
    }

    public interface ViewHandleListener {
        void onHandle(FlowView view);
    }

    public interface StepListener {
        void onStepShown(String stepId);
        void onStepDone(String stepId);
        void onStepRedirect(String stepId, String nextStepId);
    }

    public static StepRenderer getInstance() {
        if (instance == null) {
            instance = new StepRenderer();
        }
        return instance;
    }

    /**
     * Removes a leading "a:", so "a:Home" becomes "Home". A null name gives an empty string, and
     * any other name passes through unchanged.
     */
    public static String stripPrefix(String screenName) {
        if (screenName == null) {
            return "";
        }
        if (screenName.startsWith("a:")) {
            screenName = screenName.substring(2);
        }
        return screenName;
    }

    /**
     * Does nothing unless the user is a test user. Any earlier button with the same id is removed
     * first, so repeated calls leave a single button. Clicking hides the button, takes a
     * screenshot after a delay of 1 via DelayedRunnableTask, and shows the button again once
     * ScreenshotTask finishes.
     */
    public static void showFloatingButton(final Activity activity) {
        if (!Plotline.getInstance().getIsTestUser()) {
            return;
        }
        DraggableFloatingButton existingFloatingButton = activity.findViewById(R.id.plotlinefloatingbutton);
        if (existingFloatingButton != null) {
            ViewGroup parent = (ViewGroup)existingFloatingButton.getParent();
            parent.removeView(existingFloatingButton);
        }
        final DraggableFloatingButton draggableFloatingButton = new DraggableFloatingButton(activity, new DraggableFloatingButton.PositionUpdateListener() {
            @Override
            public void onPositionChanged(float x, float y) {
                // Stores drag positions on the singleton, so a button created again on another
                // screen starts where it was left.
                StepRenderer.getInstance().setOffset(x, y);
            }
        });
        // Get screen dimensions to place on bottom center
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The layout params to specify flexible width/height:
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        draggableFloatingButton.setId(R.id.plotlinefloatingbutton);
        draggableFloatingButton.setOnClickListener(view -> {
            draggableFloatingButton.setVisibility(View.INVISIBLE);
            new DelayedRunnableTask(
                    () -> PlotlineInternal.getInstance().getScreenshotHandler().onScreenshot(activity, (Bitmap bitmap) -> {
                                new ScreenshotTask(activity,
                                        () -> draggableFloatingButton.setVisibility(View.VISIBLE)
                                        ,bitmap
                                ).execute();
                            }
                    ),1
            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        // Show the current screen name in the FloatingButton
        TextView screenNameTV = draggableFloatingButton.findViewById(R.id.plotlinefloatingbutton_screen_name);
        screenNameTV.setText(stripPrefix(Plotline.getInstance().getCurrentPage()));
        // Keeps the label in step with later page changes. Both the initial and the updated names
        // go through stripPrefix.
        Plotline.getInstance().setCurrentPageListener(clientPageId ->
                screenNameTV.setText(stripPrefix(clientPageId))
        );
        // Add the view to the layout
        activity.addContentView(draggableFloatingButton, layoutParams);
        // Compute initial position so it is on center bottom, unless the button was moved before
        draggableFloatingButton.post(() -> {
            // Runs after layout, when the parent and button sizes are known. A 1080-pixel-wide
            // screen and a 200-pixel-wide button give destinationX (1080 - 200) / 2 = 440.
            int screenWidth = metrics.widthPixels;

            int parentHeight = ((View) draggableFloatingButton.getParent()).getHeight();
            int buttonHeight = draggableFloatingButton.getHeight();
            int buttonWidth = draggableFloatingButton.getWidth();
            int destinationX = ((screenWidth - buttonWidth) / 2);
            // Aligns the button's bottom edge with the parent's bottom: a parent of 1920 and a
            // button of 150 give y 1770.
            int destinationY = (parentHeight - buttonHeight);

            if (getInstance().offsetX != 0) {
                destinationX = (int) getInstance().offsetX;
            }
            if (getInstance().offsetY != 0) {
                destinationY = (int) getInstance().offsetY;
            }

            draggableFloatingButton.setX(destinationX);
            draggableFloatingButton.setY(destinationY);
        });
    }

    /**
     * Resolves elementName as an id resource in the app's package. With no fragment named, or a
     * framework other than NATIVE, the whole activity is searched. Otherwise only visible
     * fragments with this simple class name and a view are searched. Errors are printed, and
     * whatever was found so far is returned, which may be null.
     */
    public static View findViewByName(Activity activity, String fragmentName, String elementName) {
        if (activity == null) {
            return null;
        }
        int resourceIdentifier = activity.getResources().getIdentifier(elementName, "id", activity.getPackageName());
        View view = null;
        if (fragmentName.equals("") || !Plotline.getInstance().getFramework().equals("NATIVE")) {
            // Without a fragment to search in, look the element up in the activity
            return activity.findViewById(resourceIdentifier);
        }
        try {
            // The last visible fragment with a matching name wins
            for (Fragment fragment: Plotline.getInstance().getCurrentFragments()) {
                if (fragment.getClass().getSimpleName().equals(fragmentName) && fragment.isVisible() && fragment.getView() != null) {
                    view = fragment.getView().findViewById(resourceIdentifier);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Builds the action handler that every view of this step shares, marks the step current, then
     * produces a FlowView. Anchored types go through the view-position callback and
     * ViewReadyListener, while BOTTOMSHEET and MODAL are built here. Any other type produces no
     * view.
     */
    public static void showStep(Activity activity, final Step step, StepListener stepListener, ViewHandleListener viewHandleListener) {
        final StepRenderer.FlowActionListener onAction = new FlowActionListener() {
            @Override
            public void onAction(String stepId, @Nullable String type, @Nullable String effect, @Nullable String target, @Nullable String targetType, boolean requireDismiss) {
                // Drops actions from a view of an earlier step.
                if (!stepId.equals(StepRenderer.getInstance().currentStepId)) {
                    return;
                }

                // Clears the shown flag so that startFlow's handler will show the next step's
                // view.
                Plotline.getInstance().setStudyShown(false);
                // The auto-dismiss task reads activeViewHandle only when it fires, so if it were
                // not cancelled here it could dismiss the next step's view.
                if (StepRenderer.getInstance().autoDismissTask != null) {
                    StepRenderer.getInstance().autoDismissTask.cancel(true);
                }
                if (StepRenderer.getInstance().activeViewHandle != null && requireDismiss) {
                    StepRenderer.getInstance().activeViewHandle.dismiss();
                }

                // Save the flow action; it counts as finished when effect=END
                if (effect != null) {
                    ApiRequests.saveFlowAction(Plotline.getInstance().getFlowStore().currentFlowId, step.stepId, "click",
                            type, effect.equals("END"));
                }

                // A null effect only dismisses the view. Known effects then move the flow on
                // through stepListener or open a link.
                if (effect != null) {
                    switch (effect) {
                        case "SKIP":
                            // A SKIP without a target only closes the view. With a target, the
                            // listener is told to redirect to that step id.
                            if (target != null && !target.equals("")) {
                                if (stepListener != null) {
                                    stepListener.onStepRedirect(step.stepId, target);
                                }
                                break;
                            }
                            break;
                        case "END":
                            if (stepListener != null) {
                                stepListener.onStepDone(step.stepId);
                            }
                            break;
                        case "REDIRECT":
                            // Opens only targets meant for Android. A URL with targetType
                            // "ANDROID" starts an ACTION_VIEW intent, and failures such as no
                            // matching activity are printed rather than thrown.
                            if (target == null || !"ANDROID".equals(targetType)) {
                                break;
                            }
                            try {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse(target));
                                activity.startActivity(browserIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }

            }
        };

        // Set before any view exists, so actions from the new view are accepted and those from the
        // old one are ignored.
        StepRenderer.getInstance().currentStepId = step.stepId;
        if (Step.ANCHORED_TYPES.contains(step.stepType)) {
            PlotlineInternal.getInstance().getViewPositionCallback().getViewPosition(activity, step.clientFragmentId, step.clientElementId, new ViewReadyListener(stepListener, step, activity, onAction, viewHandleListener));
        } else {
            switch (step.stepType) {
                case "BOTTOMSHEET":
                    // A bottom sheet needs the support fragment manager, so any other activity
                    // shows nothing for this step.
                    if (!(activity instanceof FragmentActivity)) {
                        break;
                    }
                    final FragmentActivity fgActivity = (FragmentActivity) activity;
                    final BottomSheetFlowFragment bottomSheetFlowFragment = BottomSheetFlowFragment.create(fgActivity, step, onAction);
                    // If the fragment cannot be created, the handle listener is never called, so
                    // the step is not shown.
                    if (bottomSheetFlowFragment == null) {
                        return;
                    }
                    viewHandleListener.onHandle(new FlowView() {
                        @Override
                        public void show() {
                            bottomSheetFlowFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), "Nudge");
                        }

                        @Override
                        public void dismiss() {
                            bottomSheetFlowFragment.dismiss();
                        }

                        @Override
                        public boolean isShowing() {
                            return bottomSheetFlowFragment != null && bottomSheetFlowFragment.isVisible();
                        }
                    });
                    break;
                case "MODAL":
                    // A modal has no anchor, so both rects are a 2x2 rectangle around the screen
                    // centre: on a screen 1080 wide and 1920 high this is (539, 959, 541, 961).
                    final RectF emptyRect = new RectF(ViewUtils.getScreenWidth()/2 - 1, ViewUtils.getScreenHeight()/2 - 1, ViewUtils.getScreenWidth()/2 + 1, ViewUtils.getScreenHeight()/2 + 1) ;
                    final TooltipView modalView = new TooltipView.TooltipBuilder(activity)
                            .setStep(step)
                            .setWindowRect(emptyRect)
                            .setElementRect(emptyRect)
                            .setActionListener(onAction)
                            .build();
                    viewHandleListener.onHandle(modalView);
                    break;
            }
        }
    }

    /**
     * Waits step.delay, then shows the step. The handle listener always records the view as active
     * but shows it, reports onStepShown and starts auto-dismiss only when no study is on screen.
     */
    public static void startFlow(final Activity activity,
                                 final Step step,
                                 final StepListener stepListener) {
        new DelayedRunnableTask( () -> StepRenderer.showStep(activity, step, stepListener, new ViewHandleListener() {
            @Override
            public void onHandle(FlowView flowView) {
                // Leaves any earlier active view in place when no view was built.
                if (flowView == null) {
                    return;
                }
                StepRenderer.getInstance().activeViewHandle = flowView;
                // A study already on screen takes precedence: the new view is kept as the handle
                // but is not shown.
                if (Plotline.getInstance().getStudyShown()) {
                    return;
                }
                Plotline.getInstance().setStudyShown(true);
                StepRenderer.getInstance().activeViewHandle.show();
                if (stepListener!= null) {
                    stepListener.onStepShown(step.stepId);
                }
                // A dismissAfter of 0 or less keeps the view until an action closes it.
                if (step.dismissAfter > 0) {
                    StepRenderer.getInstance().autoDismissTask = new DelayedRunnableTask(() -> {
                        // The dismiss targets whichever view is active when the timer fires.
                        if (StepRenderer.getInstance().activeViewHandle == null) {
                            return;
                        }
                        StepRenderer.getInstance().activeViewHandle.dismiss();
                    }, step.dismissAfter);
                    StepRenderer.getInstance().autoDismissTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }), step.delay).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Called by the floating button's drag listener.
     */
    public void setOffset(float x, float y) {
        offsetX = x; offsetY = y;
    }
}
