/*
 * Tests the rule engine. It covers a postfix evaluator over value and operator tokens, user
 * filters checked against attributes and event counters stored in the Room database, and composite
 * events matched by the properties sent with an event. Filters are written as JSON arrays in the
 * same postfix order, with OPERATOR objects combining the results before them. The user filter
 * test resets the Plotline singleton and runs first with no database, then with an in-memory one.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static so.plotline.insights.EventsTest.eligible;
import static so.plotline.insights.EventsTest.offMain;

import androidx.room.Room;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import so.plotline.insights.Database.Attribute;
import so.plotline.insights.Database.Event;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Helpers.ConditionEvaluator;
import so.plotline.insights.Models.Condition;
import so.plotline.insights.Tasks.CompositeEventFilter;

/** The rules that decide which events, studies and flows apply. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Builds a token that already holds a truth value as text; the tests below show that any text
     * other than true or false makes the whole expression false.
     */
    public static Condition value(String value) {
        return new Condition("Evaluated", null, null, null, value, null);
    }

    /**
     * Builds an operator token; AND and OR combine the two values before it, and any other name
     * makes the result false.
     */
    public static Condition operator(String operator) {
        return new Condition("OPERATOR", null, null, null, null, operator);
    }

    /**
     * Builds one filter object by string concatenation, so arguments must not contain quotes or
     * backslashes; attribute filters pass an empty aggregate.
     */
    public static String filter(String type, String key, String aggregate, String relation, String value) {
        return "{\"type\":\"" + type + "\",\"key\":\"" + key + "\",\"aggregate\":\"" + aggregate
                + "\",\"relation\":\"" + relation + "\",\"value\":\"" + value + "\"}";
    }

    @Test
    public void conditionsAreEvaluatedInPostfixOrder() {
        // (false AND true) OR true, and false AND (true OR true)
        assertTrue(ConditionEvaluator.evaluate(Arrays.asList(value("false"), value("true"), operator("AND"), value("true"), operator("OR"))));
        // Trace of the second case: true OR true gives true, then false AND true gives false.
        assertFalse(ConditionEvaluator.evaluate(Arrays.asList(value("false"), value("true"), value("true"), operator("OR"), operator("AND"))));
        // Malformed expressions are false rather than an error.
        assertFalse(ConditionEvaluator.evaluate(Arrays.asList(value("true"), operator("AND"))));
        // Two values with nothing to join them give false.
        assertFalse(ConditionEvaluator.evaluate(Arrays.asList(value("true"), value("true"))));
        assertFalse(ConditionEvaluator.evaluate(Arrays.asList(value("true"), value("true"), operator("XOR"))));
        // A value other than true or false, such as yes, gives false.
        assertFalse(ConditionEvaluator.evaluate(Arrays.asList(value("yes"))));
        // An empty list is false.
        assertFalse(ConditionEvaluator.evaluate(new ArrayList<>()));
    }

    @Test
    public void userFiltersReadTheStoredEventsAndAttributes() throws Exception {
        // With a fresh instance and no database, an empty filter list still passes, but any real
        // filter fails.
        Plotline.instance = null;
        assertTrue(eligible("[]"));
        assertFalse("no database", eligible("[" + filter("ATTRIBUTE", "plan", "", "EXISTS", "") + "]"));

        UserDatabase db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), UserDatabase.class).build();
        Plotline.getInstance().setDb(db);
        // Room refuses queries on the main thread by default, so the rows are inserted through
        // offMain.
        offMain(() -> {
            Attribute plan = new Attribute();
            plan.attributeName = "plan";
            plan.attributeValue = "pro";
            Attribute age = new Attribute();
            age.attributeName = "age";
            age.attributeValue = "9";
            db.getAttributeDao().insertAttributes(plan, age);
            Event open = new Event();
            open.eventName = "Open";
            open.count = 3;
            // First used one minute ago and last used now: 60000 ms since first use is over 30000,
            // while about 0 ms since last use is not.
            open.firstUsed = System.currentTimeMillis() - 60_000;
            open.lastUsed = System.currentTimeMillis();
            db.getEventDao().insert(open);
            return null;
        });

        assertTrue(eligible("[" + filter("ATTRIBUTE", "plan", "", "EQUALS", "pro") + "]"));
        // A missing attribute fails even a NOT_EQUALS filter.
        assertFalse(eligible("[" + filter("ATTRIBUTE", "city", "", "NOT_EQUALS", "Paris") + "]"));
        // Digits compare as numbers: 9 < 10.
        assertTrue(eligible("[" + filter("ATTRIBUTE", "age", "", "LESS_THAN", "10") + "]"));
        assertTrue(eligible("[" + filter("EVENT", "Open", "COUNT", "EQUALS", "3") + "]"));
        assertTrue(eligible("[" + filter("EVENT", "Open", "FIRST_USED", "GREATER_THAN", "30000") + "]"));
        assertFalse(eligible("[" + filter("EVENT", "Open", "LAST_USED", "GREATER_THAN", "30000") + "]"));
        // A never recorded event counts 0 and has no time.
        assertTrue(eligible("[" + filter("EVENT", "Never", "COUNT", "LESS_THAN", "1") + "]"));
        // With no time recorded, LAST_USED fails whatever the bound.
        assertFalse(eligible("[" + filter("EVENT", "Never", "LAST_USED", "LESS_THAN", "1000") + "]"));
        // An unknown aggregate such as TOTAL fails.
        assertFalse(eligible("[" + filter("EVENT", "Open", "TOTAL", "EQUALS", "3") + "]"));
        // The plan is not free, but a count of 3 is greater than 2, so OR gives true while AND
        // gives false.
        assertTrue(eligible("[" + filter("ATTRIBUTE", "plan", "", "EQUALS", "free") + ","
                + filter("EVENT", "Open", "COUNT", "GREATER_THAN", "2") + ",{\"type\":\"OPERATOR\",\"operator\":\"OR\"}]"));
        assertFalse(eligible("[" + filter("ATTRIBUTE", "plan", "", "EQUALS", "free") + ","
                + filter("EVENT", "Open", "COUNT", "GREATER_THAN", "2") + ",{\"type\":\"OPERATOR\",\"operator\":\"AND\"}]"));
    }

    @Test
    public void compositeEventsMatchTheirPropertyFilters() throws Exception {
        JSONArray amountOver100 = new JSONArray("[" + filter("PROPERTY", "amount", "", "GREATER_THAN", "100") + "]");
        JSONArray amountOrPro = new JSONArray("[" + filter("PROPERTY", "amount", "", "EXISTS", "") + ","
                + filter("PROPERTY", "plan", "", "EQUALS", "pro") + ",{\"type\":\"OPERATOR\",\"operator\":\"OR\"}]");
        ArrayList<JSONObject> composites = new ArrayList<>(Arrays.asList(
                new JSONObject().put("name", "Big").put("type", "COMPOSITE_CODE_EVENT").put("propertyFilters", amountOver100),
                new JSONObject().put("name", "Any").put("type", "COMPOSITE_CODE_EVENT").put("propertyFilters", new JSONArray()),
                new JSONObject().put("name", "Other").put("type", "NO_CODE_EVENT").put("propertyFilters", new JSONArray()),
                new JSONObject().put("name", "Either").put("type", "COMPOSITE_CODE_EVENT").put("propertyFilters", amountOrPro)));

        // Only COMPOSITE_CODE_EVENT entries match, so Other never appears, and names keep their
        // list order; Any, with no filters, matches in every case here. The string 150 passes
        // GREATER_THAN 100 and 99 does not.
        assertEquals(Arrays.asList("Big", "Any", "Either"), CompositeEventFilter.getMatchingEventNames(composites, new JSONObject().put("amount", "150")));
        assertEquals(Arrays.asList("Any", "Either"), CompositeEventFilter.getMatchingEventNames(composites, new JSONObject().put("amount", "99")));
        // A missing property fails only its own filter: the other side of an OR still matches.
        assertEquals(Arrays.asList("Any", "Either"), CompositeEventFilter.getMatchingEventNames(composites, new JSONObject().put("plan", "pro")));
        List<String> withoutAmount = CompositeEventFilter.getMatchingEventNames(composites, new JSONObject());
        // With no properties, both the EXISTS and the EQUALS side fail, so only Any is left.
        assertEquals(Arrays.asList("Any"), withoutAmount);
    }
}
