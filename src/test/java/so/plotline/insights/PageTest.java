/*
 * Exercises the page inspector and the step renderer on a host activity. Once init is done, an
 * element flow whose target view is on screen is sent to the campaign trigger endpoint, and its
 * steps are shown one at a time, each reported through save-action. The tests also cover the deep
 * link that marks a test user, and the floating button that user taps to upload a screenshot and
 * register the page's elements. The helpers push the main looper forward, do what the window
 * manager would do on a device, and send raw touch events.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import so.plotline.insights.Activities.PlotlineActivity;
import so.plotline.insights.Modal.DraggableFloatingButton;
import so.plotline.insights.Tasks.PageFlowInspector;
import standin.StandInServer;

public class PageTest extends SdkTest {
    /**
     * Keys join an id, the page name, an empty field and the element's id name with colons;
     * shownKeys holds keys in this form, as the checks below show.
     */
    static final String FLOW_KEY = "buy-button-tour:a:HostActivity::finish_button";
    /**
     * The token query parameter is what makes the device a test user; the tests expect token-1 to
     * be stored and sent as a header.
     */
    static final String LINK = "so.plotline.insights://test?token=token-1";

    /**
     * A step counts as shown only once a save-action request with that stepId and actionType show
     * has been recorded.
     */
    boolean shown(String stepId) {
        for (StandInServer.Request request : requests("/sdk/flow/save-action")) {
            if (stepId.equals(request.body.optString("stepId"))
                    && "show".equals(request.body.optString("actionType"))) {
                return true;
            }
        }
        return false;
    }

    PageFlowInspector inspector() {
        return Plotline.getInstance().pageFlowInspector;
    }

    /** Runs the main looper for about ms of its clock, doing each before every step. */
    static void keepRunning(int ms, Runnable each) {
        // For keepRunning(2000, ...) the counter starts at 40; the post-decrement check is false
        // for 40 down to 1 and true at 0, so each runs 41 times.
        int[] steps = {ms / 50};
        waitFor(() -> {
            each.run();
            return steps[0]-- <= 0;
        });
    }

    /** Opens the deep link, with HostActivity as the package's launcher activity. */
    PlotlineActivity openLink(String uri) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName host = new ComponentName(app, HostActivity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // This gives the package a launcher activity, which is what the link activity starts once
        // it accepts a token.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(host);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(host, launcher);
        return Robolectric.buildActivity(PlotlineActivity.class, link(uri)).setup().get();
    }

    static Intent link(String uri) {
        // The intent carries the BROWSABLE category a browser adds, so it resolves the way a
        // tapped link would.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /**
     * Scrolls the page and reports it as the window does when it draws the scrolled view, which
     * Robolectric skips.
     */
    static void scroll(View page) {
        // A one-pixel move is enough for the inspector to record a scroll time.
        page.scrollBy(0, 1);
        // dispatchOnScrollChanged is hidden from the public API, so it is called through
        // reflection.
        ReflectionHelpers.callInstanceMethod(page.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    /**
     * Tells the window it is visible, as the window manager does on a device; Robolectric leaves
     * activity windows not visible to the user.
     */
    static void showWindow(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.getViewRootImpl().dispatchAppVisibility(true);
        // Visibility arrives through a message to the view root, so the looper has to run before
        // the decor view reports VISIBLE.
        waitFor(() -> decor.getWindowVisibility() == View.VISIBLE);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, the final 0 is the meta state, and x and y are in
        // the view's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void elementFlowOnThePageIsCheckedAndItsFirstStepShown() throws Exception {
        startInitialized();
        waitFor(() -> shown("tour-tooltip"));

        JSONObject trigger = requests("/sdk/campaign/trigger").get(0).body;
        // Only flows whose element is on the page are sent for checking, and a check made for a
        // page carries no triggerEvent.
        assertEquals("[\"buy-button-tour\"]", trigger.getJSONArray("flowIds").toString());
        assertFalse(trigger.has("triggerEvent"));
        assertEquals("tour-tooltip", StepRenderer.getInstance().currentStepId);
        assertTrue(StepRenderer.getInstance().activeViewHandle.isShowing());
        assertTrue(inspector().shownKeys.contains(FLOW_KEY));
    }

    @Test
    public void hiddenOrScrollingElementIsNotSearchedUntilShownAndSettled() {
        HostActivity host = startHost();
        View buy = host.findViewById(R.id.finish_button);
        buy.setVisibility(View.GONE);
        waitFor(() -> Plotline.getInstance().getInitialized());
        // While the button is gone, the inspector finds nothing for two seconds, so nothing is
        // shown.
        keepRunning(2000, () -> {});
        assertTrue(inspector().shownKeys.isEmpty());

        buy.setVisibility(View.VISIBLE);
        View page = (View) buy.getParent();
        // Scrolling on every step keeps the page unsettled, so no trigger request goes out even
        // with the button visible; once scrolling stops, the tooltip appears.
        keepRunning(2000, () -> scroll(page));
        assertTrue(inspector().lastScrollTime > 0);
        assertTrue(inspector().shownKeys.isEmpty());
        assertTrue(requests("/sdk/campaign/trigger").isEmpty());

        waitFor(() -> shown("tour-tooltip"));
    }

    @Test
    public void queuedStepsShowInTurnAndTheFlowIsOfferedOncePerInspector() {
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        // The three steps appear in queue order, and each dismissal lets the next one show.
        for (String step : new String[] {"tour-tooltip", "tour-spotlight", "tour-coachmark"}) {
            waitFor(() -> shown(step));
            // As its auto-dismiss timer would.
            StepRenderer.getInstance().activeViewHandle.dismiss();
        }
        waitFor(() -> shown("tour-badge"));
        // The badge is stored under its own step key, not the flow's key.
        assertTrue(inspector().shownKeys.contains("tour-badge:a:HostActivity::finish_button"));
        keepRunning(2000, () -> {});
        // Two more seconds bring no second check, because an inspector offers a flow only once.
        assertEquals(1, requests("/sdk/campaign/trigger").size());

        // Pausing and resuming brings a new inspector, which checks the flow again.
        host.pause().resume();
        waitFor(() -> requests("/sdk/campaign/trigger").size() == 2);
    }

    @Test
    public void inspectorsKeepPollingWhileAwayAndLetGoOfThePageOnceStopped() {
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        waitFor(() -> Plotline.getInstance().getInitialized());
        PageFlowInspector first = inspector();
        host.pause();
        keepRunning(2000, () -> {}); // it looks while no activity is resumed
        host.resume();
        PageFlowInspector second = inspector();
        Robolectric.buildActivity(Activity.class).setup(); // another page
        keepRunning(2000, () -> {});

        View page = (View) host.get().findViewById(R.id.finish_button).getParent();
        // Zeroing both times means any scroll either inspector still noticed would show up as a
        // nonzero value.
        first.lastScrollTime = 0;
        second.lastScrollTime = 0;
        scroll(page);
        // Neither inspector reacts to the host page's scroll any more, so both have let go of it.
        assertEquals(0, first.lastScrollTime);
        assertEquals(0, second.lastScrollTime);
    }

    @Test
    public void deepLinkWithATokenMarksTheTestUserAndOpensTheHost() throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // The manifest has to route the browsable link intent to PlotlineActivity.
        assertEquals(PlotlineActivity.class.getName(),
                packages.resolveActivity(link(LINK), PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);

        PlotlineActivity linked = openLink(LINK);
        // The link activity finishes at once, after storing the token and starting the launcher
        // activity.
        assertTrue(linked.isFinishing());
        assertTrue(Plotline.getInstance().getIsTestUser());
        assertEquals("token-1", Plotline.getInstance().getTestUserToken());
        assertEquals(HostActivity.class.getName(),
                shadowOf(linked).getNextStartedActivity().getComponent().getClassName());

        startInitialized();
        waitFor(() -> requests("/sdk/user/identify").size() > 0);
        for (StandInServer.Request request : server.requests()) {
            // Every request from then on, init included, carries the test-user header set to true.
            assertEquals("true", request.headers.get("test-user"));
        }
    }

    @Test
    public void linkWithoutATokenClosesAndChangesNothing() throws Exception {
        PlotlineActivity linked = openLink("so.plotline.insights://test");
        assertTrue(linked.isFinishing());
        // Without a token nothing is launched; with no test user there is no floating button, and
        // the header reads false.
        assertNull(shadowOf(linked).getNextStartedActivity());

        HostActivity host = startInitialized();
        assertFalse(Plotline.getInstance().getIsTestUser());
        assertNull(host.findViewById(R.id.plotlinefloatingbutton));
        assertEquals("false", requests("/sdk/init").get(0).headers.get("test-user"));
    }

    @Test
    public void testUserTapsTheButtonToCaptureAndRegisterThePage() throws Exception {
        openLink(LINK);
        HostActivity host = startInitialized();
        // A layout with an id and two children is one element.
        ViewGroup row = (ViewGroup) host.findViewById(R.id.finish_button).getParent();
        row.setId(R.id.ll_option);
        // The added view becomes the row's second child, so the register body below lists the
        // row's id next to finish_button.
        row.addView(new View(host));
        showWindow(host);
        DraggableFloatingButton button = host.findViewById(R.id.plotlinefloatingbutton);
        TextView name = button.findViewById(R.id.plotlinefloatingbutton_screen_name);
        // The button shows the page name without its a: prefix.
        assertEquals("HostActivity", name.getText().toString());

        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        touch(button, MotionEvent.ACTION_UP, 5, 5);
        // The button stays hidden from the tap until registration finishes, then becomes visible
        // again.
        assertEquals(View.INVISIBLE, button.getVisibility());
        // The screenshot file written for upload; the wait below requires it to be deleted once
        // registration is done.
        File image = new File(host.getFilesDir(), "lumcsbtjdersaxql.png");
        waitFor(() -> requests("/sdk/page/register").size() == 1 && !image.exists()
                && "Screenshot Capture Successful".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, button.getVisibility());

        // The upload URL request carries the test user's token and the page id.
        StandInServer.Request ask = requests("/sdk/page/get-upload-url").get(0);
        assertEquals("true", ask.headers.get("test-user"));
        assertEquals("token-1", ask.headers.get("test-user-token"));
        assertEquals("a:HostActivity", ask.body.getString("clientPageId"));
        String key = "";
        // The upload key is taken from the PUT path; if several PUTs were made, the last one wins.
        for (StandInServer.Request request : server.requests()) {
            if (request.method.equals("PUT")) {
                key = request.path.substring("/uploads/".length());
            }
        }
        try (InputStream uploaded = new URL(endpoint + "uploads/" + key).openStream()) {
            // Bytes 1 to 3 of a PNG file read PNG, right after the leading signature byte.
            assertEquals("PNG", new String(uploaded.readAllBytes(), 1, 3, "US-ASCII"));
        }
        JSONObject page = requests("/sdk/page/register").get(0).body;
        assertEquals("a:HostActivity", page.getString("clientPageId"));
        assertEquals(key, page.getString("pageImage"));
        JSONArray elements = page.getJSONArray("pageElements");
        assertEquals(2, elements.length());
        // Sets are compared so the order of pageElements does not matter.
        assertEquals(new HashSet<>(Arrays.asList("finish_button", "ll_option")), new HashSet<>(Arrays.asList(
                elements.getJSONObject(0).getString("clientElementId"), elements.getJSONObject(1).getString("clientElementId"))));

        // At the bottom centre of its parent, below the action bar: its height, not its width,
        // sets how far up it sits.
        View parent = (View) button.getParent();
        assertTrue(parent.getHeight() < host.getWindow().getDecorView().getHeight());
        assertEquals((parent.getWidth() - button.getWidth()) / 2, button.getX(), 0);
        assertEquals(parent.getHeight() - button.getHeight(), button.getY(), 0);
    }

    @Test
    public void buttonFollowsADragAndKeepsItsPlaceWhenThePageResumes() throws Exception {
        openLink(LINK);
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        DraggableFloatingButton button = host.get().findViewById(R.id.plotlinefloatingbutton);
        // The button gets its position only after layout, so the test waits for y to move past 0.
        waitFor(() -> button.getY() > 0);
        float x = button.getX();
        float y = button.getY();

        touch(button, MotionEvent.ACTION_DOWN, x + 5, y + 5);
        // The touch moves from (x+5, y+5) to (x-45, y-95), a shift of -50 and -100, and the button
        // follows by those same amounts.
        touch(button, MotionEvent.ACTION_MOVE, x - 45, y - 95);
        touch(button, MotionEvent.ACTION_UP, x - 45, y - 95);
        waitFor(() -> button.getY() == y - 100);
        assertEquals(x - 50, button.getX(), 0);
        // The renderer keeps the dragged offset, which is where the next button is placed.
        assertEquals(x - 50, StepRenderer.getInstance().offsetX, 0);
        assertEquals(y - 100, StepRenderer.getInstance().offsetY, 0);
        assertEquals(View.VISIBLE, button.getVisibility());

        // Resuming swaps in a new button and detaches the old one; the new one takes the stored
        // offset.
        host.pause().resume();
        DraggableFloatingButton next = host.get().findViewById(R.id.plotlinefloatingbutton);
        assertNull(button.getParent());
        waitFor(() -> next.getY() == y - 100);
        assertEquals(x - 50, next.getX(), 0);
    }
}
