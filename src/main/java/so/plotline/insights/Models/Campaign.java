package so.plotline.insights.Models;

import android.os.AsyncTask;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.JsonParsers;
import so.plotline.insights.Database.EligibilityCallback;
import so.plotline.insights.Database.EligibilityTask;

/**
 * Base for Study and Flow. campaignId and campaignType stay empty here; subclasses fill them after
 * this constructor runs.
 */
public class Campaign {
    public String campaignId = "";
    public List<Condition> userFilters;
    public List<String> triggerEvents;
    public String campaignType = "";

    public Campaign(JSONObject studyObject) {
        // A missing triggerEvents key throws before userFilters is read, leaving both null;
        // subclasses parse both again.
        try {
            triggerEvents = JsonParsers.toStringList(studyObject.getJSONArray("triggerEvents"));
            userFilters = Condition.parseConditions(studyObject.getJSONArray("userFilters"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs eligibility off the main thread on the shared AsyncTask pool, so the callback is invoked
     * from the task, not from this call.
     */
    public static void checkEligibility(List<Campaign> campaigns, EligibilityCallback callback) {
        new EligibilityTask(campaigns, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
