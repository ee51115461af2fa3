/*
 * Turns one tracked event into SDK work: it defers until initialization, expands the event with
 * matching composite events, advances any running flow, reports metrics, and saves the names
 * locally. It then collects the flows and studies triggered by any of those names and checks their
 * eligibility asynchronously. Eligible ids go to a server trigger request, whose response either
 * loads and shows flow steps or shows a study survey after a delay. All campaign state lives in
 * the stores of the shared Plotline instance, and the calls always run in the order trackEvent,
 * checkEligibility, triggerCampaigns, each later stage running from a callback.
 */
package so.plotline.insights;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.EligibilityCallback;
import so.plotline.insights.Database.EventSaveTask;
import so.plotline.insights.Helpers.Logger;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.Study;
import so.plotline.insights.Modal.SurveyDialogFragment;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Tasks.CompositeEventFilter;
import so.plotline.insights.Tasks.DelayedRunnableTask;

public class EventTrigger {
    /**
     * context may be null; it is only used to find an activity to show UI in, with the currently
     * resumed activity as the fallback.
     */
    public static void trackEvent(final String eventName, final JSONObject properties, final Context context) {
        // Replays the whole call with the same arguments once initialization completes.
        Callbacks.Action trackEventAction = new Callbacks.Action() {
            @Override
            public void onComplete() {
                Plotline.track(eventName, properties, context);
            }
        };
        // Before initialization nothing is sent or saved; the call is only queued as an init
        // callback.
        if (!Plotline.getInstance().getInitialized()) {
            Plotline.getInstance().registerInitCallback(trackEventAction);
            return;
        }
        Plotline plotline = Plotline.getInstance();
        // A set, so composite names that repeat the trigger name or each other collapse into one
        // entry.
        Set<String> eventsToTrack = new HashSet<>();
        eventsToTrack.add(eventName);
        // Register a new event together with its property names
        if (plotline.shouldRegisterAttributesEvents() && !plotline.getEvents().contains(eventName)) {
            ArrayList<String> attributesList = new ArrayList<>();
            if (properties != null) {
                Iterator<String> keys = properties.keys();
                while(keys.hasNext()){
                    attributesList.add(keys.next());
                }
            }
            ApiRequests.registerEvent(eventName, attributesList, null, null);
        }
        // Composite events
        if (properties != null && Plotline.getInstance().getCompositeCodeEventsMap().size() > 0) {
            ArrayList<JSONObject> codeCompositeEvents = Plotline.getInstance().getCompositeCodeEventsMap().get(eventName);
            if (codeCompositeEvents != null && codeCompositeEvents.size() > 0) {
                List<String> validCompositeEvents = CompositeEventFilter.getMatchingEventNames(codeCompositeEvents, properties);
                eventsToTrack.addAll(validCompositeEvents);
            }
        }
        // The running flow is offered every name, composite ones included, before any metric or
        // trigger handling.
        Plotline.getInstance().getFlowStore().showNextStep(context, eventsToTrack);
        // In "ALL" mode every name is reported; otherwise only names in the metric list are. For
        // example, with names {checkout, checkout_big} and list [checkout_big], one object is
        // sent, without properties, because properties go only on the trigger event.
        if (Plotline.getInstance().getMetricEventsType().equals("ALL") || Plotline.getInstance().getMetricEvents().size() > 0) {
            JSONArray eventArray = new JSONArray();
            JSONObject eventObj;
            try {
                for (String event : eventsToTrack) {
                    eventObj = new JSONObject();
                    eventObj.put("eventName", event);
                    if (properties != null && eventName.equals(event)) {
                        // Only send properties for the trigger event
                        eventObj.put("properties", properties);
                    }
                    if (Plotline.getInstance().getMetricEventsType().equals("ALL")) {
                        eventArray.put(eventObj);
                    } else {
                        if (Plotline.getInstance().getMetricEvents().contains(event)) {
                            eventArray.put(eventObj);
                        }
                    }
                }
            } catch (JSONException e) {
                // Objects added before the failure stay in eventArray and are still sent below.
                e.printStackTrace();
            }
            if (eventArray.length() > 0) {
                ApiRequests.trackEvents(eventArray);
            }
        }
        // Local saving runs on the shared thread pool so the caller is not blocked.
        new EventSaveTask(eventsToTrack).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Set<String> studiesTriggered = new HashSet<>();
        // Unions the study ids mapped from every tracked name; a name mapped to several studies
        // adds them all.
        for (String event : eventsToTrack) {
            if (Plotline.getInstance().getStudyStore().triggerToStudyIds.containsKey(event)) {
                Set<String> campaignIds = Plotline.getInstance().getStudyStore().triggerToStudyIds.get(event);
                if (campaignIds != null) {
                    studiesTriggered.addAll(campaignIds);
                }
            }
        }
        Set<String> flowsTriggered = new HashSet<>();
        for (String event : eventsToTrack) {
            if (Plotline.getInstance().getFlowStore().triggerToFlowIds.containsKey(event)) {
                Set<String> campaignIds = Plotline.getInstance().getFlowStore().triggerToFlowIds.get(event);
                if (campaignIds != null) {
                    flowsTriggered.addAll(campaignIds);
                }
            }
        }
        // Flows are added before studies; ids missing from their store are dropped, and ELEMENT
        // flows are never started by an event.
        List<Campaign> triggeredCampaigns = new ArrayList<>();
        if (flowsTriggered.size() > 0) {
            for (String campaignId : flowsTriggered) {
                Flow flow = Plotline.getInstance().getFlowStore().flowsById.get(campaignId);
                if (flow != null) {
                    if (!flow.flowType.equals("ELEMENT")) { // No Trigger event for Element type flows
                        triggeredCampaigns.add(flow);
                    }
                }
            }
        }
        if (studiesTriggered.size() > 0) {
            for (String campaignId : studiesTriggered) {
                Study study = Plotline.getInstance().getStudyStore().studiesById.get(campaignId);
                if (study != null) {
                    triggeredCampaigns.add(study);
                }
            }
        }
        // The trigger event name is passed on because checkEligibility uses whether it is null to
        // choose which flow types to keep.
        checkEligibility(triggeredCampaigns, eventName, eventsToTrack, properties, context);
    }

    /**
     * A null context makes any later survey look for the currently resumed activity.
     */
    public static void trackEvent(String eventName) {
        EventTrigger.trackEvent(eventName, null, null);
    }

    public static void trackEvent(String eventName, JSONObject properties) {
        EventTrigger.trackEvent(eventName, properties, null);
    }

    /**
     * An empty list does nothing; otherwise the result arrives in the callback and only eligible
     * campaigns go further.
     */
    public static void checkEligibility(List<Campaign> triggeredCampaigns, final String eventName, final Set<String> compositeEvents, final JSONObject properties, final Context context) {
        if (triggeredCampaigns.size() > 0) {
            Logger.log("Eligibility check start with " + triggeredCampaigns.size() + " campaigns");
            // Check eligibility
            Campaign.checkEligibility(triggeredCampaigns, new EligibilityCallback() {
                @Override
                public void onResult(List<Campaign> eligibleCampaigns) {
                    if (eligibleCampaigns.size() == 0) {
                        return;
                    }
                    try {
                        List<String> eligibleStudyIds = new ArrayList<>();
                        List<String> eligibleFlowIds = new ArrayList<>();
                        for (Campaign campaign : eligibleCampaigns) {
                            // Studies are always kept. Flows are filtered by the event name: with
                            // a name, only PAGE flows pass; with a null name, only non-PAGE flows
                            // pass. For example, for "open_cart" with eligible flows A (PAGE) and
                            // B (any other type), only A is triggered.
                            if (campaign.campaignType.equals("STUDY")) {
                                eligibleStudyIds.add(campaign.campaignId);
                            } else if (campaign.campaignType.equals("FLOW")) {
                                Flow flow = Plotline.getInstance().getFlowStore().flowsById.get(campaign.campaignId);
                                if (flow.flowType.equals("PAGE") && eventName != null) {
                                    eligibleFlowIds.add(flow.campaignId);
                                } else if (!flow.flowType.equals("PAGE") && eventName == null) {
                                    eligibleFlowIds.add(flow.campaignId);
                                }
                            }
                        }
                        Logger.log("Campaign Trigger start with " + eligibleStudyIds.size() + " studies, " + eligibleFlowIds.size() + " flows");
                        triggerCampaigns(eligibleStudyIds, eligibleFlowIds, eventName, compositeEvents, properties, context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public static void triggerCampaigns(List<String> eligibleStudyIds, List<String> eligibleFlowIds, final String eventName, final Set<String> compositeEvents, final JSONObject properties, final Context context) {
        // No request is made when nothing is eligible.
        if (eligibleStudyIds.size() == 0 && eligibleFlowIds.size() == 0) {
            return;
        }
        // The server replies with a single campaign, named by data.campaignType, and only that
        // campaign is acted on.
        ApiRequests.triggerCampaign(eligibleFlowIds, eligibleStudyIds, eventName, properties, response -> {
                try {
                    JSONObject data = response.getJSONObject("data");
                    String campaignType = data.getString("campaignType");
                    Logger.log("Campaign trigger response received with " + campaignType);
                    switch (campaignType) {
                        // The returned steps are stored under flowId, and the flow is then
                        // advanced at once with the same set of event names.
                        case "FLOW":
                            JSONObject flowObj = data.getJSONObject("flowData");
                            String flowId = flowObj.getString("flowId");
                            JSONArray flowSteps = flowObj.getJSONArray("flowSteps");
                            Plotline.getInstance().getFlowStore().loadFlowSteps(flowId, flowSteps);
                            Plotline.getInstance().getFlowStore().showNextStep(context, compositeEvents);
                            break;
                        case "STUDY":
                            JSONObject studyObj = data.getJSONObject("studyData");
                            final String studyID = studyObj.getString("studyId");
                            Boolean showThankYouScreen = studyObj.getBoolean("showThankYouScreen");
                            // This default text applies when showThankYouScreen is false; when it
                            // is true, thankYouScreenText must be present or getString throws and
                            // nothing is shown.
                            String thankYouScreenText = "Thanks for your input!";
                            if (showThankYouScreen) {
                                thankYouScreenText = studyObj.getString("thankYouScreenText");
                            }
                            JSONArray questionsJSON = studyObj.getJSONArray("questions");
                            final List<Question> questions = Question.parseQuestions(questionsJSON);
                            // If there are no questions, return
                            if (questions.size() == 0) {
                                // The return leaves the response callback, so a study without
                                // questions shows nothing.
                                return;
                            }

                            Boolean hidePlotline = false;
                            // hidePlotline is optional and counts only when present and true.
                            if (studyObj.has("hidePlotline") && studyObj.getBoolean("hidePlotline")) {
                                hidePlotline = true;
                            }

                            // delay is required; a missing value throws JSONException and nothing
                            // is shown.
                            int delay = studyObj.getInt("delay");
                            final SurveyDialogFragment surveyDialog = SurveyDialogFragment.newInstance(studyID, questions, showThankYouScreen, thankYouScreenText, hidePlotline);
                            new DelayedRunnableTask(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // The activity is looked up after the delay rather
                                            // than when the response arrives, so it reflects what
                                            // is on screen at show time.
                                            final FragmentActivity activity = getActiveActivity(context);
                                            // The shown flag allows only one study dialog; it is
                                            // set before showing and cleared again if the show
                                            // fails.
                                            if (activity != null && Plotline.getInstance().getStudyShown() == false) {
                                                try {
                                                    Plotline.getInstance().setStudyShown(true);
                                                    surveyDialog.show(activity.getSupportFragmentManager(), "Study");
                                                } catch (IllegalStateException e) {
                                                    Plotline.getInstance().setStudyShown(false);
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    },
                                    delay).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
        });
    }

    /**
     * Unwraps base contexts until a FragmentActivity is found. A null context, a context that is
     * not a wrapper, or a chain with no FragmentActivity returns null; for example, a theme
     * wrapper around an activity is unwrapped once.
     */
    public static FragmentActivity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * A given context is never replaced by the resumed activity, even if it does not lead to an
     * activity. Only a STARTED or RESUMED activity is returned, so UI is never shown into a
     * stopped or destroyed one.
     */
    public static FragmentActivity getActiveActivity(Context givenContext) {
        FragmentActivity activity = null;
        if (givenContext != null) {
            activity = getActivity(givenContext);
        } else {
            Context context = Plotline.getInstance().getResumedActivity();
            activity = getActivity(context);
        }
        if (activity != null && (activity.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED || activity.getLifecycle().getCurrentState() == Lifecycle.State.STARTED)) {
            return activity;
        }
        return null;
    }

}
