/*
 * Indexes flows by id and by trigger event, then runs one flow at a time as a queue of steps.
 * loadFlows fills both maps, and loadFlowSteps replaces the queue with a flow's valid steps.
 * showNextStep checks the head step against the activity, page or trigger dependencies before
 * removing and rendering it. Its listener then reports, clears or skips ahead in the same shared
 * queue and currentFlowId.
 */
package so.plotline.insights.Models;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import so.plotline.insights.EventTrigger;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Helpers.Logger;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Plotline;
import so.plotline.insights.StepRenderer;

public class FlowManager {
    /**
     * Keyed by campaignId, so a later flow with the same id replaces the earlier one here.
     */
    public Map<String, Flow> flowsById = new HashMap<>();
    /**
     * Each trigger event maps to the set of flow ids it can start, and the set drops duplicate
     * ids.
     */
    public Map<String, Set<String>> triggerToFlowIds = new HashMap<>();

    // When starting to show Flow:
    // Empty the Queue and spread Steps to queue
    public Queue<Step> stepQueue = new LinkedList<>();
    public String currentFlowId = "";

    public FlowManager() {}

    public void loadFlows(JSONArray flowData) {
        for (int i=0;i<flowData.length();i++) {
            try {
                Flow flow = new Flow(flowData.getJSONObject(i));
                if (validateFlow(flow)) {
                    flowsById.put(flow.campaignId, flow);
                    for (String trigger : flow.triggerEvents) {
                        if (!triggerToFlowIds.containsKey(trigger))
                            triggerToFlowIds.put(trigger, new HashSet<String>());
                        triggerToFlowIds.get(trigger).add(flow.campaignId);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rejects a flow with an empty id or any null required field, which is how Flow's swallowed
     * parse errors surface.
     */
    private boolean validateFlow(Flow flow) {
        return !(flow.campaignId == null || flow.triggerEvents == null || flow.userFilters == null
                || flow.flowType == null || flow.clientElementId == null || flow.campaignId.equals(""));
    }

    public void loadFlowSteps(String flowId, JSONArray stepData) {
        // Reloading the flow that is already in progress keeps its remaining steps. For example,
        // flow "a" with 2 steps left returns here, while loadFlowSteps("b", …) replaces the queue.
        if (stepQueue.size() > 0 && currentFlowId.equals(flowId))
            return;
        stepQueue.clear();
        currentFlowId = flowId;
        for (int i=0;i<stepData.length();i++) {
            try {
                Step step = new Step(stepData.getJSONObject(i));
                // Steps whose JSON or layout failed to parse are left out.
                if (step.isValid)
                    stepQueue.add(step);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void showNextStep(Context context, Set<String> compositeTriggerDeps) {
        FragmentActivity activity = EventTrigger.getActiveActivity(context);
        // Nothing is shown without an active activity or while a study is already shown.
        if (activity == null || Plotline.getInstance().getStudyShown())
            return;

        Step step = stepQueue.peek();
        if (step == null || step.triggerEvents.size() == 0)
            return;

        // On the composite path the step must be non-anchored and share a trigger with the
        // dependencies. For example, triggers {x,y} and deps {y,z} meet in {y}, so the step
        // proceeds.
        if (compositeTriggerDeps != null) {
            // Composite triggers never show view-anchored step types
            if (Step.ANCHORED_TYPES.contains(step.stepType))
                return;

            Set<String> commonEvents = new HashSet<>(step.triggerEvents);
            commonEvents.retainAll(compositeTriggerDeps);
            if (commonEvents.isEmpty())
                return;
        }

        // On the direct path the step must be anchored, list the current page among its triggers,
        // and have its target view present.
        if (compositeTriggerDeps == null) {
            if (!Step.ANCHORED_TYPES.contains(step.stepType))
                return;

            if (!step.triggerEvents.contains(Plotline.getInstance().getCurrentPage()))
                return;

            if (!PlotlineInternal.getInstance().getViewInspector().isViewPresent(activity, step.clientFragmentId, step.clientElementId))
                return;
        }


        // The step is removed only after every check passes, so a step that cannot show yet stays
        // at the head for a later call.
        step = stepQueue.remove();
        Logger.log("Showing Flow Step " + step.stepId);
        StepRenderer.startFlow(activity, step, new StepRenderer.StepListener() {
            @Override
            public void onStepShown(String stepId) {
                Logger.log("Shown Flow Step " + stepId);

                // The final argument is true when no steps remain queued after this one.
                ApiRequests.saveFlowAction(currentFlowId, stepId, "show", "", stepQueue.size() == 0);
            }

            @Override
            public void onStepDone(String stepId) {
                stepQueue.clear();
            }

            @Override
            public void onStepRedirect(String stepId, String nextStepId) {
                // Discards queued steps until the head has nextStepId. If none matches, the queue
                // ends empty.
                while (stepQueue.peek() != null && !stepQueue.peek().stepId.equals(nextStepId))
                    stepQueue.remove();
            }
        });
    }
}
