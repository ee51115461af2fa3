/*
 * Checks event tracking and user identification end to end: calls go through the public Plotline
 * API, then the tests read back rows from the Room database and the requests recorded by
 * StandInServer. Database reads pass through one background executor via offMain, event and
 * attribute, and eligible runs EligibilityTask on a one-campaign list to see whether stored data
 * satisfies a user filter. Each test polls with waitFor until the asynchronous work has produced
 * the expected request or row before asserting.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import so.plotline.insights.Database.EligibilityTask;
import so.plotline.insights.Database.Event;
import so.plotline.insights.Models.Campaign;
import standin.StandInServer;

public class EventsTest extends SdkTest {
    /**
     * One shared thread for every test, so reads queue behind each other in the order they were
     * submitted.
     */
    public static final ExecutorService background = Executors.newSingleThreadExecutor();

    /** Room refuses the main thread, so reads run on another one. */
    public static <T> T offMain(Callable<T> read) throws Exception {
        // get blocks the test thread until the read finishes and rethrows its failure wrapped in
        // an ExecutionException.
        return background.submit(read).get();
    }

    public static Event event(String name) throws Exception {
        // Tests poll this with waitFor until the tracked event's row has been stored.
        return offMain(() -> Plotline.getInstance().getDb().getEventDao().findByName(name));
    }

    public static String attribute(String name) throws Exception {
        return offMain(() -> Plotline.getInstance().getDb().getAttributeDao().getAttribute(name).attributeValue);
    }

    /** Runs EligibilityTask on one campaign with these user filters. */
    public static boolean eligible(String filters) throws Exception {
        // The campaign's trigger events are left empty and its userFilters are parsed from the
        // given JSON array text.
        Campaign campaign = new Campaign(new JSONObject().put("triggerEvents", new JSONArray())
                .put("userFilters", new JSONArray(filters)));
        List<List<Campaign>> results = new java.util.ArrayList<>();
        // The task runs on the thread pool and passes its result list to results::add, which this
        // thread then polls.
        new EligibilityTask(Collections.singletonList(campaign), results::add).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> !results.isEmpty());
        // The single campaign is kept only if it passed the filters, so size 1 means eligible and
        // 0 means not.
        return results.get(0).size() == 1;
    }

    public JSONArray trackedWith(String eventName) {
        for (StandInServer.Request request : requests("/sdk/event/track")) {
            // Matches by searching the serialized body for the quoted name, so the first track
            // request mentioning it anywhere is taken and its eventsData array returned.
            if (request.body.toString().contains("\"" + eventName + "\"")) {
                return request.body.optJSONArray("eventsData");
            }
        }
        return null;
    }

    @Test
    public void trackRegistersReportsAddsCompositeEventsAndAsksForTheCampaign() throws Exception {
        HostActivity host = startWithoutTour();
        // purchase-study, triggered by the composite "Big Purchase", is for users on plan pro.
        Plotline.identify(new JSONObject().put("plan", "pro"));
        // Waiting for the second identify request means this call's attributes have been sent
        // before the purchase is tracked.
        waitFor(() -> requests("/sdk/user/identify").size() == 2);
        Plotline.track("Purchase", new JSONObject().put("amount", "150"));
        // Waits for both the track request carrying the composite event and the campaign trigger
        // naming the study.
        waitFor(() -> trackedWith("Big Purchase") != null && triggerFor("purchase-study") != null);

        // Uses the latest register request, whose body must be exactly the event name plus its
        // property keys, with no values.
        StandInServer.Request register = requests("/sdk/event/register").get(requests("/sdk/event/register").size() - 1);
        assertEquals("{\"eventName\":\"Purchase\",\"propertyKeys\":[\"amount\"]}", register.body.toString());
        JSONArray sent = trackedWith("Big Purchase");
        // The same eventsData holds both the tracked Purchase and the composite Big Purchase it
        // produced.
        assertEquals(2, sent.length());
        for (int i = 0; i < sent.length(); i++) {
            // Only the tracked event carries the properties, not the composite one.
            assertEquals(sent.getJSONObject(i).getString("eventName").equals("Purchase"), sent.getJSONObject(i).has("properties"));
        }
        // The trigger names the tracked event rather than the composite one.
        assertEquals("Purchase", triggerFor("purchase-study").getString("triggerEvent"));
        waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("Study") != null); // after its delay
    }

    public JSONObject triggerFor(String studyId) {
        for (StandInServer.Request request : requests("/sdk/campaign/trigger")) {
            if (request.body.optJSONArray("studyIds").toString().contains(studyId)) {
                return request.body;
            }
        }
        return null;
    }

    @Test
    public void trackingTwiceCountsTheUsesAndPassesACountFilter() throws Exception {
        startInitialized();
        // A COUNT filter on Visit that needs more than one use.
        String countAboveOne = "[{\"type\":\"EVENT\",\"key\":\"Visit\",\"aggregate\":\"COUNT\",\"relation\":\"GREATER_THAN\",\"value\":\"1\"}]";
        Plotline.track("Visit");
        // quietly turns the checked exception into an unchecked one so the read fits inside
        // waitFor's condition.
        waitFor(() -> quietly(() -> event("Visit")) != null);
        assertEquals(1, (int) event("Visit").count);
        // One use gives count 1, which fails GREATER_THAN 1.
        assertEquals(false, eligible(countAboveOne));

        // Sleeping 5 ms gives the second use a later timestamp, so the firstUsed < lastUsed check
        // cannot tie.
        Thread.sleep(5);
        Plotline.track("Visit");
        waitFor(() -> quietly(() -> event("Visit").count) == 2);
        Event visit = event("Visit");
        assertTrue(visit.firstUsed < visit.lastUsed);
        // Count 2 now passes the same filter.
        assertEquals(true, eligible(countAboveOne));
    }

    public static <T> T quietly(Callable<T> read) {
        try {
            return read.call();
        } catch (Exception e) {
            // Rethrown unchecked so callers in lambdas need no try block.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void identifyStoresEachAttributeAndUpdatesItLater() throws Exception {
        startInitialized();
        Plotline.identify(new JSONObject().put("plan", "pro"));
        waitFor(() -> requests("/sdk/user/identify").size() == 2);
        assertEquals("pro", attribute("plan"));
        // deviceId is stored too, though this identify call only passed plan.
        assertEquals("device-1", attribute("deviceId"));
        boolean registered = false;
        for (StandInServer.Request request : requests("/sdk/attribute/register")) {
            // |= keeps the flag true once any register request lists "plan" in its attributes
            // array.
            registered |= request.body.getJSONArray("attributes").toString().contains("\"plan\"");
        }
        assertTrue(registered);

        Plotline.identify(new JSONObject().put("plan", "free"));
        // The third identify request marks that the update was sent; the same name then reads the
        // new value.
        waitFor(() -> requests("/sdk/user/identify").size() == 3);
        assertEquals("free", attribute("plan"));
    }
}
