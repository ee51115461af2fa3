/*
 * Finds which composite code events match a set of custom properties. getMatchingEventNames runs
 * evaluateComposite on each event. evaluateComposite keeps operator conditions as they are and
 * turns each property filter into a condition whose value is the text "true" or "false". It then
 * passes the mixed list to ConditionEvaluator to combine. A JSONException in one event only leaves
 * that event out of the result.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.EligibilityTask;
import so.plotline.insights.Helpers.ConditionEvaluator;
import so.plotline.insights.Models.Condition;

public class CompositeEventFilter {
    /**
     * Names come back in input order, and two matching events with the same name give that name
     * twice. An empty input list gives an empty result.
     */
    public static ArrayList<String> getMatchingEventNames(ArrayList<JSONObject> compositeEvents, JSONObject customProps) {
        ArrayList<String> result = new ArrayList<>();

        for (JSONObject metric : compositeEvents) {
            // If matches filters, add the composite event to results
            try {
                if (evaluateComposite(metric, customProps)) {
                    // "name" is read only after a match. If it is missing, the exception is caught
                    // and the event is skipped.
                    result.add(metric.getString("name"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns false for any type other than COMPOSITE_CODE_EVENT. Throws JSONException when a
     * required field is missing.
     */
    public static Boolean evaluateComposite(JSONObject metric, JSONObject customProps) throws JSONException {
        // Only composite code events are evaluated
        if (!metric.getString("type").equals("COMPOSITE_CODE_EVENT")) {
            // A missing "type" throws instead of returning false, and the caller then skips the
            // event.
            return false;
        }

        // Get all the filters
        JSONArray propFilters = metric.getJSONArray("propertyFilters");
        List<Condition> filters = Condition.parseConditions(propFilters);
        if (filters.size() == 0) {
            // An event with no property filters matches every set of properties.
            return true;
        }

        // Validate all filters
        List<Condition> outputConditions = new ArrayList<>();
        for (Condition filter: filters) {
            // A new holder is made for each filter. Only its value is filled in, with the result
            // text.
            Condition evalCond = new Condition("Evaluated", null, null, null, null, null);

            // A filter whose type is neither OPERATOR nor PROPERTY adds nothing, so it drops out
            // of the list that gets combined.
            switch (filter.type) {
                case "OPERATOR":
                    if (filter.operator == null) {
                        // One operator with no value fails the whole composite event at once, not
                        // just this filter.
                        return false;
                    }
                    outputConditions.add(filter);
                    break;
                case "PROPERTY":
                    if (filter.relation == null) {
                        return false;
                    }
                    // An absent property is null, so its comparisons give "false" and EXISTS
                    // tells whether it is there.
                    String toCompare = customProps.optString(filter.key, null);

                    switch (filter.relation) {
                        case "EQUALS":
                            // Example: with customProps {"plan":"pro"} and the filter plan EQUALS
                            // "pro", the value is "true". If plan is absent, EQUALS gives "false",
                            // and so does NOT_EQUALS.
                            evalCond.value = String.valueOf(toCompare != null
                                    && toCompare.equals(filter.value));
                            break;
                        case "NOT_EQUALS":
                            evalCond.value = String.valueOf(toCompare != null
                                    && !toCompare.equals(filter.value));
                            break;
                        case "LESS_THAN":
                            // The ordering comes from the sign returned by
                            // EligibilityTask.compareValues. Either side being null yields "false"
                            // before that call is made.
                            evalCond.value = String.valueOf(toCompare != null
                                    && filter.value != null
                                    && EligibilityTask.compareValues(toCompare,
                                    filter.value) < 0);
                            break;
                        case "GREATER_THAN":
                            evalCond.value = String.valueOf(toCompare != null
                                    && filter.value != null
                                    && EligibilityTask.compareValues(toCompare,
                                    filter.value) > 0);
                            break;
                        case "GREATER_THAN_OR_EQUALS":
                            evalCond.value = String.valueOf(toCompare != null
                                    && filter.value != null
                                    && EligibilityTask.compareValues(toCompare,
                                    filter.value) >= 0);
                            break;
                        case "LESS_THAN_OR_EQUALS":
                            evalCond.value = String.valueOf(toCompare != null
                                    && filter.value != null
                                    && EligibilityTask.compareValues(toCompare,
                                    filter.value) <= 0);
                            break;
                        case "EXISTS":
                            // This is the only relation that can be true when the property is
                            // absent.
                            evalCond.value = String.valueOf(toCompare != null);
                            break;
                        default:
                            // A relation not listed above counts as passed.
                            evalCond.value = String.valueOf(true);
                    }

                    outputConditions.add(evalCond);
            }
        }

        // The list keeps the filters' original order, with each property filter replaced by its
        // evaluated result.
        return ConditionEvaluator.evaluate(outputConditions);
    }
}
