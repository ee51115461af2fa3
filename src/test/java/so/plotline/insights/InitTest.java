/*
 * Drives SDK start-up against a server that records every request, and checks the order of calls.
 * Init goes first and carries the key and ids as headers; identify and an app-open event follow.
 * Calls made before init finishes are held as callbacks and replayed once it succeeds; a refused
 * key leaves them queued and sends nothing more. The current page follows whichever activity is
 * resumed.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

public class InitTest extends SdkTest {
    /**
     * A second activity, used only to see the page name change when it resumes.
     */
    public static class OtherActivity extends FragmentActivity {}

    /**
     * Scans the recorded track requests for one whose serialized body holds the event name; the
     * match works on JSON text, so key and value must appear exactly as written here, with no
     * spaces.
     */
    public boolean tracked(String eventName) {
        for (StandInServer.Request request : requests("/sdk/event/track")) {
            if (request.body.toString().contains("\"eventName\":\"" + eventName + "\"")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initFetchesConfigThenIdentifiesAndTracksAppOpen() {
        startInitialized();
        waitFor(() -> tracked("Default: App Open") && requests("/sdk/user/identify").size() > 0);

        // The first recorded request is init: nothing else goes out before the config comes back.
        StandInServer.Request init = server.requests().get(0);
        assertEquals("/sdk/init", init.path);
        assertEquals(StandInServer.EXAMPLE_KEY, init.headers.get("api-key"));
        assertEquals("device-1", init.headers.get("device-id"));
        assertEquals("user-1", init.headers.get("ref-id"));
        JSONObject identified = requests("/sdk/user/identify").get(0).body;
        assertEquals("user-1", identified.optString("userId"));
        assertEquals("Android", identified.optString("os"));
        // The page name is the activity's simple class name prefixed with a:.
        assertEquals("a:HostActivity", Plotline.getInstance().getCurrentPage());
    }

    @Test
    public void callsBeforeInitRunOnceItCompletes() throws Exception {
        Plotline.track("Early");
        Plotline.identify(new JSONObject().put("early", "yes"));
        startHost();
        // Two identify requests are expected: the queued early one and the one start-up sends on
        // its own.
        waitFor(() -> tracked("Early") && requests("/sdk/user/identify").size() == 2);

        assertEquals("/sdk/init", server.requests().get(0).path);
        boolean earlyIdentified = false;
        for (StandInServer.Request request : requests("/sdk/user/identify")) {
            earlyIdentified |= "yes".equals(request.body.optString("early"));
        }
        assertTrue(earlyIdentified);
        // Replaying empties the queue of pending calls.
        assertTrue(Plotline.getInstance().getInitCallbacks().isEmpty());
    }

    @Test
    public void resumingAnotherActivityChangesThePage() {
        startInitialized();
        Robolectric.buildActivity(OtherActivity.class).setup();
        assertEquals("a:OtherActivity", Plotline.getInstance().getCurrentPage());
        assertEquals("a:OtherActivity", Plotline.getInstance().pageFlowInspector.pageName);
    }

    @Test
    public void refusedKeyLeavesTheSdkUninitialized() {
        // The server answers this key with 401, as the wait below checks.
        apiKey = "wrong-key";
        Plotline.track("Early");
        startHost();
        waitFor(() -> {
            List<StandInServer.Request> init = requests("/sdk/init");
            return init.size() == 1 && init.get(0).status == 401;
        });
        waitFor(() -> ShadowLog.getLogsForTag("Plotline").size() > 0);

        assertFalse(Plotline.getInstance().getInitialized());
        assertTrue(ShadowLog.getLogsForTag("Plotline").get(0).msg.startsWith("Error in Init API"));
        assertEquals(1, Plotline.getInstance().getInitCallbacks().size());
        // Only the init request reached the server; the early track is still sitting in the queue.
        assertEquals(1, server.requests().size());
    }
}
