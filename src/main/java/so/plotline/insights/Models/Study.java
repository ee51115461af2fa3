/*
 * Builds a study campaign from JSON, with campaignType "STUDY" and the id taken from "studyId". A
 * missing id leaves campaignId empty, which StudyManager's validation rejects.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.JsonParsers;

public class Study extends Campaign {

    public Study(JSONObject studyObject) {
        super(studyObject);

        try {
            campaignType = "STUDY";
            triggerEvents = JsonParsers.toStringList(studyObject.getJSONArray("triggerEvents"));
            userFilters = Condition.parseConditions(studyObject.getJSONArray("userFilters"));
            campaignId = studyObject.getString("studyId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
