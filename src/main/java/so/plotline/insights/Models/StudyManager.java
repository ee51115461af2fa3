/*
 * Indexes parsed studies by id and by trigger event. Studies that fail validation are left out of
 * both maps.
 */
package so.plotline.insights.Models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class StudyManager {
    public Map<String, Study> studiesById = new HashMap<>();
    public Map<String, Set<String>> triggerToStudyIds = new HashMap<>();

    public void loadStudies(JSONArray studyData) {
        for (int i=0;i<studyData.length();i++) {
            try {
                Study study = new Study(studyData.getJSONObject(i));
                if (validateStudy(study)) {
                    // A repeated id replaces the earlier study here, but the trigger sets still
                    // hold that id under the earlier study's triggers.
                    studiesById.put(study.campaignId, study);
                    for (String trigger : study.triggerEvents) {
                        if (!triggerToStudyIds.containsKey(trigger))
                            triggerToStudyIds.put(trigger, new HashSet<String>());
                        triggerToStudyIds.get(trigger).add(study.campaignId);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only a non-empty id and non-null trigger and filter lists are required; unlike flows, no
     * type or element id is checked.
     */
    private boolean validateStudy(Study study) {
        return !(study.campaignId == null || study.triggerEvents == null
                || study.userFilters == null || study.campaignId.equals(""));
    }
}
