package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import so.plotline.insights.EventTrigger;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Helpers.Logger;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.FlowManager;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Plotline;

/**
 * Polls the current page to find flow steps or flows whose anchor element is visible, then shows
 * or offers them. Polling reschedules itself until the inspector is stopped or flows are disabled.
 */
public class PageFlowInspector {
    public ViewTreeObserver.OnScrollChangedListener scrollListener;
    public long lastScrollTime = 0;
    public boolean stopped = false;
    public String pageName;
    public Activity observedActivity;
    /**
     * Each key is flowOrStepId:page:fragment:element. An element is offered at most once for the
     * lifetime of this inspector.
     */
    public HashSet<String> shownKeys = new HashSet<>(); // key is flow or step id, page name, fragment, element

    public PageFlowInspector(String searchPageName) {
        pageName = searchPageName;

        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                lastScrollTime = System.currentTimeMillis();
            }
        };

        // The scroll listener is attached only if an activity is resumed at construction time,
        // and is removed from that same activity once the inspector is stopped.
        Activity currentActivity = Plotline.getInstance().getResumedActivity();
        observedActivity = currentActivity;
        if (currentActivity != null) {
            currentActivity
                    .getWindow()
                    .getDecorView()
                    .getViewTreeObserver()
                    .addOnScrollChangedListener(scrollListener);
        }
    }

    public class FlowElementKey {
        public String flowId;
        public String pageId;
        public String fragmentId;
        public String elementId;

        public FlowElementKey(String flowId, String pageId, String fragmentId, String elementId) {
            this.flowId = flowId;
            this.pageId = pageId;
            this.fragmentId = fragmentId;
            this.elementId = elementId;
        }

        /**
         * A null part becomes the text "null" in the key.
         */
        public String toKey() {
            return flowId + ":" + pageId + ":" + fragmentId + ":" + elementId;
        }
    }

    public void setStopped(boolean val) {
        stopped = val;
    }

    /**
     * Every exit below still falls through to the reschedule at the end, except the stopped and
     * disabled-flows returns, which stop polling for good.
     */
    public void inspectPage(Context context) {
        // If inspection has been stopped, detach the scroll listener and return
        if (stopped) {
            try {
                if (observedActivity != null) {
                    observedActivity
                            .getWindow()
                            .getDecorView()
                            .getViewTreeObserver()
                            .removeOnScrollChangedListener(scrollListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        inspection:
        if (Plotline.getInstance().getInitialized()) {
            // Stop polling when flows are disabled
            if (!Plotline.getInstance().getShouldEnableFlows()) {
                // Polling stops here permanently because this return skips the reschedule.
                return;
            }
            String currentPage = Plotline.getInstance().getCurrentPage();
            Activity currentActivity = Plotline.getInstance().getResumedActivity();
            List<Fragment> currentFragments = Plotline.getInstance().getCurrentFragments();

            Logger.log("Inspect Page: " + currentPage);

            // These breaks only leave the inner block, so polling continues.
            if (currentPage == null || currentActivity == null || currentFragments == null) {
                break inspection;
            }

            // If intent is inspecting different page.
            if (!currentPage.equals(this.pageName)) {
                break inspection;
            }

            FlowManager flowManager = Plotline.getInstance().getFlowStore();

            if (!Plotline.getInstance().getStudyShown()) {
                // Check current flow
                long timeSinceScrollMillis = System.currentTimeMillis() - lastScrollTime;

                // Elements are checked only after 500 ms without scrolling, so the view positions
                // are settled.
                if (timeSinceScrollMillis > 500) {
                    /*
                     * Check whether the current step in the flow queue is triggered on this page
                     * and of an anchored type, and whether its element is present.
                     */
                    Step currentStep = flowManager.stepQueue.peek();
                    List<FlowElementKey> foundFlowKeys = new ArrayList<>();
                    if (currentStep != null
                            && currentStep.triggerEvents.contains(currentPage)
                            && Step.ANCHORED_TYPES.contains(currentStep.stepType)) {
                        FlowElementKey key = new FlowElementKey(
                                currentStep.stepId, currentPage,
                                currentStep.clientFragmentId, currentStep.clientElementId);
                        // If this flow element has not already been shown in this same session.
                        if (!shownKeys.contains(key.toKey())) {

                            if (PlotlineInternal.getInstance().getViewInspector().isViewPresent(currentActivity,
                                    key.fragmentId, key.elementId)) {
                                foundFlowKeys.add(key);
                                shownKeys.add(key.toKey());
                            }
                        }
                    }

                    if (foundFlowKeys.size() > 0) {
                        // Here we should not check eligibility
                        Plotline.getInstance().getFlowStore().showNextStep(context, null);
                    } else {
                        /*
                         * For the current page get the triggered flows.
                         * For each flow that is not a page flow, search its element.
                         * Flows whose element is found are checked for eligibility.
                         */

                        Set<String> triggerFlowIds = new HashSet<>();
                        if (flowManager.triggerToFlowIds.containsKey(currentPage)) {
                            triggerFlowIds = flowManager.triggerToFlowIds.get(currentPage);
                        }

                        List<Campaign> foundFlows = new ArrayList<>();
                        if (triggerFlowIds != null && triggerFlowIds.size() > 0) {
                            for (String flowId : triggerFlowIds) {
                                Flow triggeredFlow = flowManager.flowsById.get(flowId);
                                // PAGE flows are handled elsewhere. Only flows anchored to an
                                // element are searched.
                                if (triggeredFlow != null && !triggeredFlow.flowType.equals("PAGE")) {
                                    FlowElementKey key = new FlowElementKey(
                                            triggeredFlow.campaignId, currentPage,
                                            triggeredFlow.clientFragmentId, triggeredFlow.clientElementId);

                                    // If this flow element has not already been shown in this same session.
                                    if (!shownKeys.contains(key.toKey())) {
                                        Logger.log("Inspect Element: " + key.elementId + ", " + key.fragmentId);
                                        if (PlotlineInternal.getInstance().getViewInspector().isViewPresent(currentActivity,
                                                key.fragmentId, key.elementId)) {
                                            Logger.log("Element Found: " + key.elementId + ", " + key.fragmentId);
                                            foundFlows.add(triggeredFlow);
                                            // The key is recorded before eligibility is known, so
                                            // a flow that fails eligibility is not offered again
                                            // on this inspector.
                                            shownKeys.add(key.toKey());
                                        }
                                    }
                                }
                            }
                        }

                        // Check eligibility for the found flows
                        EventTrigger.checkEligibility(foundFlows, null, null, null, context);
                    }
                }
            }
        }


        // The delay comes from the server-configured search interval.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            inspectPage(context);
        }, Plotline.getInstance().getSearchIntervalMillis());
    }
}
