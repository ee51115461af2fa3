/*
 * Filters campaigns in the background by checking each campaign's user filters against locally
 * stored event usage and attributes, then passes the ones that pass to a callback on the main
 * thread. For each campaign, isEligible validates the conditions, fetches the needed events and
 * attributes in two batched queries, turns every EVENT or ATTRIBUTE condition into a condition
 * whose value is "true" or "false", keeps OPERATOR conditions as they are, and hands the list to
 * ConditionEvaluator. A missing database or a malformed condition makes a campaign ineligible,
 * while an empty filter list makes it eligible.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Helpers.ConditionEvaluator;
import so.plotline.insights.Helpers.Logger;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Condition;
import so.plotline.insights.Plotline;

public class EligibilityTask extends AsyncTask<Void, Void, List<Campaign>> {
    public List<Campaign> campaigns;
    public EligibilityCallback callback;

    public EligibilityTask(List<Campaign> campaigns, EligibilityCallback callback) {
        this.campaigns = campaigns;
        this.callback = callback;
    }

    /**
     * Compares two values as longs when both are optional-minus digit strings, and otherwise as
     * plain strings. For example "9" against "10" gives a negative result numerically, where a
     * string comparison would give a positive one. A digit string too long for a long makes
     * parseLong throw; the exception is caught and the string comparison is used instead.
     */
    public static int compareValues(String s1, String s2) {
        if (s1.matches("-?\\d+") && s2.matches("-?\\d+")) {
            try {
                return Long.compare(Long.parseLong(s1), Long.parseLong(s2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return s1.compareTo(s2);
    }

    /**
     * Each call runs its own queries, so a list of campaigns costs two queries per campaign that
     * has filters.
     */
    public Boolean isEligible(List<Condition> userFilters) {
        if (userFilters.size() == 0) {
            return true;
        }

        UserDatabase db = Plotline.getInstance().getDb();

        if (db == null) {
            return false;
        }

        List<String> eventNames = new ArrayList<>();
        List<String> attributeNames = new ArrayList<>();

        // This first pass only checks that every condition has a type, and that EVENT and
        // ATTRIBUTE conditions have a key. Conditions of other types pass through this pass
        // unchecked.
        for (Condition filter : userFilters) {
            if (filter.type == null) {
                return false;
            }

            switch (filter.type) {
                case "EVENT":
                    if (filter.key == null) {
                        return false;
                    }
                    eventNames.add(filter.key);
                    break;
                case "ATTRIBUTE":
                    if (filter.key == null) {
                        return false;
                    }
                    attributeNames.add(filter.key);
                    break;
            }
        }

        List<Event> events = new ArrayList<>();
        List<Attribute> attributes = new ArrayList<>();
        // If a query throws, its list stays empty, and its conditions are then judged as if no
        // data were stored.
        try {
            events = db.getEventDao().findByNames(eventNames);
            attributes = db.getAttributeDao().getAttributes(attributeNames);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Map<String, Event> eventMap = new HashMap<>();
        Map<String, Attribute> attributeMap = new HashMap<>();

        // Indexes the rows by name so each condition can find its row. Duplicate names keep the
        // last row.
        for (Event event: events) {
            eventMap.put(event.eventName, event);
        }
        for (Attribute attribute: attributes) {
            attributeMap.put(attribute.attributeName, attribute);
        }

        List<Condition> evaluatedFilters = new ArrayList<>();

        for (Condition filter : userFilters) {
            // A fresh condition whose value is set below to "true" or "false".
            Condition evaluatedFilter = new Condition(
                    "Evaluated",
                    null,
                    null,
                    null,
                    null,
                    null
            );

            // A type other than EVENT, ATTRIBUTE or OPERATOR adds nothing to the evaluated list.
            switch (filter.type) {
                case "EVENT":
                    Event event = eventMap.get(filter.key);
                    if (filter.aggregate == null) {
                        return false;
                    }

                    Long value;
                    if (event != null) {
                        switch (filter.aggregate) {
                            case "LAST_USED":
                                // LAST_USED and FIRST_USED become the time elapsed since that use,
                                // in the unit of currentTimeMillis. For example, if the event was
                                // last used 60000 ms ago, LESS_THAN "86400000" is true.
                                value = System.currentTimeMillis() - event.lastUsed;
                                break;
                            case "FIRST_USED":
                                value = System.currentTimeMillis() - event.firstUsed;
                                break;
                            case "COUNT":
                                value = (long) event.count;
                                break;
                            default:
                                return false;
                        }
                    } else {
                        // For an event that was never recorded, the two time aggregates become
                        // null, which makes every relation false, and COUNT becomes 0, so "COUNT
                        // LESS_THAN 1" holds.
                        switch (filter.aggregate) {
                            case "LAST_USED":
                            case "FIRST_USED":
                                value = null;
                                break;
                            case "COUNT":
                                value = 0L;
                                break;
                            default:
                                return false;
                        }
                    }
                    if (filter.relation == null) {
                        return false;
                    }
                    switch (filter.relation) {
                        case "EQUALS":
                            // The Long is unboxed, so == compares numbers, not references.
                            // filter.value must parse as a long, or parseLong throws out of the
                            // task.
                            evaluatedFilter.value = String.valueOf(value != null && filter.value != null && value == Long.parseLong(filter.value));
                            break;
                        case "LESS_THAN":
                            evaluatedFilter.value = String.valueOf(value != null && filter.value != null && value < Long.parseLong(filter.value));
                            break;
                        case "LESS_THAN_OR_EQUALS":
                            evaluatedFilter.value = String.valueOf(value != null && filter.value != null && value <= Long.parseLong(filter.value));
                            break;
                        case "GREATER_THAN":
                            evaluatedFilter.value = String.valueOf(value != null && filter.value != null && value > Long.parseLong(filter.value));
                            break;
                        case "GREATER_THAN_OR_EQUALS":
                            evaluatedFilter.value = String.valueOf(value != null && filter.value != null && value >= Long.parseLong(filter.value));
                            break;
                        default:
                            return false;
                    }
                    evaluatedFilters.add(evaluatedFilter);
                    break;
                case "ATTRIBUTE":
                    Attribute attribute = attributeMap.get(filter.key);
                    if (filter.relation == null) {
                        return false;
                    }
                    switch (filter.relation) {
                        case "EQUALS":
                            // EQUALS is exact string equality, so "05" does not equal "5". A
                            // missing attribute or a null value makes both EQUALS and NOT_EQUALS
                            // false.
                            evaluatedFilter.value = String.valueOf(attribute != null && attribute.attributeValue != null && attribute.attributeValue.equals(filter.value));
                            break;
                        case "NOT_EQUALS":
                            evaluatedFilter.value = String.valueOf(attribute != null && attribute.attributeValue != null && !attribute.attributeValue.equals(filter.value));
                            break;
                        case "EXISTS":
                            // Checks only that a row exists, so a row whose value is null still
                            // counts.
                            evaluatedFilter.value = String.valueOf(attribute != null);
                            break;
                        case "LESS_THAN":
                            // Uses compareValues, so "9" LESS_THAN "10" is true when both values
                            // are numeric.
                            evaluatedFilter.value = String.valueOf(attribute != null && attribute.attributeValue != null && filter.value != null && compareValues(attribute.attributeValue, filter.value) < 0);
                            break;
                        case "LESS_THAN_OR_EQUALS":
                            evaluatedFilter.value = String.valueOf(attribute != null && attribute.attributeValue != null && filter.value != null && compareValues(attribute.attributeValue, filter.value) <= 0);
                            break;
                        case "GREATER_THAN":
                            evaluatedFilter.value = String.valueOf(attribute != null && attribute.attributeValue != null && filter.value != null && compareValues(attribute.attributeValue, filter.value) > 0);
                            break;
                        case "GREATER_THAN_OR_EQUALS":
                            evaluatedFilter.value = String.valueOf(attribute != null && attribute.attributeValue != null && filter.value != null && compareValues(attribute.attributeValue, filter.value) >= 0);
                            break;
                        default:
                            return false;
                    }
                    evaluatedFilters.add(evaluatedFilter);
                    break;
                case "OPERATOR":
                    if (filter.operator == null) {
                        return false;
                    }
                    // OPERATOR conditions are kept unchanged and in their original position, so
                    // the evaluator sees them between the evaluated values.
                    evaluatedFilters.add(filter);
                    break;
            }
        }

        return ConditionEvaluator.evaluate(evaluatedFilters);
    }

    @Override
    public List<Campaign> doInBackground(Void... voids) {
        List<Campaign> eligibleCampaigns = new ArrayList<>();
        // Campaigns keep their input order in the result.
        for (Campaign campaign: campaigns) {
            if (isEligible(campaign.userFilters)) {
                eligibleCampaigns.add(campaign);
            }
        }

        return eligibleCampaigns;
    }

    @Override
    public void onPostExecute(List<Campaign> result) {
        super.onPostExecute(result);
        Logger.log("Eligibility check complete with " + result.size() + " campaigns");
        callback.onResult(result);
    }
}
