/*
 * Holds one user-filter condition as six optional strings, built either directly or from a JSON
 * object. parseConditions turns a JSON array into a list of these, and the campaign models store
 * that list as their user filters.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Condition {
    public String type;
    public String key;
    public String aggregate;
    public String relation;
    public String value;
    public String operator;

    public Condition(String type, String key, String aggregate, String relation, String value, String operator) {
        this.type = type;
        this.key = key;
        this.aggregate = aggregate;
        this.relation = relation;
        this.value = value;
        this.operator = operator;
    }

    /**
     * Each key is read only if present, so a missing key leaves its field null instead of failing
     * the whole condition.
     */
    public Condition(JSONObject condition) {
        String type = null;
        String key = null;
        String aggregate = null;
        String relation = null;
        String value = null;
        String operator = null;

        try {
            if (condition.has("type"))
                type = condition.getString("type");
            if (condition.has("key"))
                key = condition.getString("key");
            if (condition.has("aggregate"))
                aggregate = condition.getString("aggregate");
            if (condition.has("relation"))
                relation = condition.getString("relation");
            if (condition.has("value"))
                value = condition.getString("value");
            if (condition.has("operator"))
                operator = condition.getString("operator");
        } catch (JSONException e) {
            // If a read throws, the remaining keys are skipped and stay null, but the object is
            // still constructed below.
            e.printStackTrace();
        }

        // The fields are assigned after the try, so a partly read condition keeps every value read
        // before any failure.
        this.type = type;
        this.key = key;
        this.aggregate = aggregate;
        this.relation = relation;
        this.value = value;
        this.operator = operator;
    }

    public static List<Condition> parseConditions(JSONArray jsonConditions) {
        List<Condition> conditions = new ArrayList<>();
        JSONObject jsonCondition;
        // An element that is not a JSON object is logged and skipped, so the list can be shorter
        // than the array. An empty array gives an empty list.
        for (int i = 0; i < jsonConditions.length(); i++) {
            try {
                jsonCondition = jsonConditions.getJSONObject(i);
                conditions.add(new Condition(jsonCondition));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return conditions;
    }
}
