/*
 * Tests flow steps on a hosted activity: the bottom-sheet, modal, tooltip, spotlight, coachmark
 * and badge views, how taps and timers move FlowManager's step queue, and what each step sends to
 * the save-action endpoint. Step JSON is read from StandInServer.DATA_FILE with the {server}
 * placeholder swapped for the running server's URL, and modal clones the welcome-modal step so a
 * test can set its text and its button's action. load and next feed steps straight into
 * FlowManager without a server trigger, saved flattens recorded save-action bodies into short
 * strings, and rectIn and dp turn positions and sizes into values the layout checks compare.
 */
package so.plotline.insights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.card.MaterialCardView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import so.plotline.insights.FlowViews.BadgeView.BadgeFlowView;
import so.plotline.insights.FlowViews.BottomSheetViews.BottomSheetFlowFragment;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.TooltipViews.TooltipView;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.FontCache;
import so.plotline.insights.Models.FlowManager;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Tasks.DelayedRunnableTask;
import standin.StandInServer;

public class FlowTest extends SdkTest {
    static FlowManager store() {
        return Plotline.getInstance().getFlowStore();
    }

    JSONObject step(String stepId) throws Exception {
        // The file is read and parsed afresh on every call, so each returned step is a new object
        // a test can change without touching other tests.
        String text = new String(Files.readAllBytes(Paths.get(StandInServer.DATA_FILE)), "UTF-8");
        // The placeholder is replaced before parsing, so URLs in the data point at this test's
        // server.
        JSONArray flows = new JSONObject(text.replace("{server}", server.url())).getJSONArray("flows");
        for (int i = 0; i < flows.length(); i++) {
            JSONArray steps = flows.getJSONObject(i).getJSONArray("flowSteps");
            for (int j = 0; j < steps.length(); j++) {
                if (steps.getJSONObject(j).getString("stepId").equals(stepId)) {
                    return steps.getJSONObject(j);
                }
            }
        }
        // Fails the test with the missing step id as its message.
        throw new AssertionError(stepId);
    }

    /** welcome-modal showing the text id, its "Done" button doing effect. */
    JSONObject modal(String id, String effect, String target, String platform) throws Exception {
        // The step id is replaced too, so each clone saves its actions under its own id, as in
        // "test-flow a click CLICK false".
        JSONObject step = step("welcome-modal").put("stepId", id);
        JSONArray layouts = step.getJSONObject("layout").getJSONArray("layouts");
        // Layout 0 is the text and layout 1 the Done button; tests find a shown step by this text
        // and tap "Done".
        layouts.getJSONObject(0).put("value", id);
        layouts.getJSONObject(1).getJSONObject("onAction").put("effect", effect).put("target", target)
                .put("platform", platform);
        return step;
    }

    static void load(JSONObject... steps) {
        // Every step loaded this way belongs to flow id "test-flow".
        store().loadFlowSteps("test-flow", new JSONArray(Arrays.asList(steps)));
    }

    /** What a tracked "Open Flow" does with the loaded steps. */
    static void next() {
        // Passes null and the one-event set {"Open Flow"} directly, without a track call, so no
        // new campaign trigger request is made.
        store().showNextStep(null, Collections.singleton("Open Flow"));
    }

    /** Each save-action as "flowId stepId actionType [action] isCompleted". */
    List<String> saved() {
        List<String> found = new ArrayList<>();
        for (StandInServer.Request r : requests("/sdk/flow/save-action")) {
            JSONObject b = r.body;
            // optString gives "" for a missing key, and replacing double spaces drops an empty
            // action; for example flowId welcome-flow, stepId welcome-sheet, actionType show, no
            // action, isCompleted false gives "welcome-flow welcome-sheet show false".
            found.add(String.join(" ", b.optString("flowId"), b.optString("stepId"), b.optString("actionType"),
                    b.optString("action"), "" + b.optBoolean("isCompleted")).replace("  ", " "));
        }
        return found;
    }

    static void touch(View view, float x, float y) {
        // Down and up at the same point, so the pair reads as a tap rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The view's bounds in the coordinates of another view. */
    static RectF rectIn(View view, View in) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Both views are measured on screen; subtracting the second view's screen origin gives the
        // first one's box relative to it, for example a button at (40, 300) inside an overlay at
        // (0, 24) gives top 276.
        RectF rect = new RectF(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
        in.getLocationOnScreen(at);
        rect.offset(-at[0], -at[1]);
        return rect;
    }

    static int dp(int value) {
        // Truncates to an int, matching the int sizes views report.
        return (int) ViewUtils.dpToPx(value);
    }

    static TooltipView tooltip() {
        // Tooltip, spotlight and modal steps all show through a TooltipView here.
        return (TooltipView) StepRenderer.getInstance().activeViewHandle;
    }

    @Test
    public void trackedEventShowsThePageFlowStepsInTurn() throws Exception {
        HostActivity host = startWithoutTour();
        Plotline.track("Open Flow");
        // The bottom sheet is added as a fragment tagged "Nudge".
        waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("Nudge") != null);
        BottomSheetFlowFragment sheet = (BottomSheetFlowFragment) host.getSupportFragmentManager().findFragmentByTag("Nudge");
        MaterialCardView card = (MaterialCardView) sheet.contentView;
        ViewGroup box = (ViewGroup) card.getChildAt(0);
        // Waits until the sheet is visible, its image at child 1 has a drawable and the sheet's
        // show action has been saved.
        waitFor(() -> sheet.isVisible() && ((ImageView) box.getChildAt(1)).getDrawable() != null // from the server
                && saved().contains("welcome-flow welcome-sheet show false"));
        JSONObject trigger = requests("/sdk/campaign/trigger").get(0).body;
        // The trigger request lists the flow the tracked event matched.
        assertEquals("[\"welcome-flow\"]", trigger.getJSONArray("flowIds").toString());
        assertEquals("Open Flow", trigger.getString("triggerEvent"));
        // Radius, padding and close button size are compared in pixels from dp, with half a pixel
        // of leeway for the radius.
        assertEquals(dp(12), card.getRadius(), 0.5);
        assertEquals(0xFFFFFFFF, ((ColorDrawable) box.getBackground()).getColor());
        assertEquals(dp(16), box.getPaddingTop());
        assertEquals(0xFF212121, ((TextView) find(box, "Welcome aboard")).getCurrentTextColor());
        assertEquals(dp(24), card.getChildAt(1).getLayoutParams().width); // the close button

        tap(box, "Next");
        waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("Nudge") == null);
        waitFor(() -> saved().contains("welcome-flow welcome-sheet click CLICK false"));
        // After Next the sheet is gone and the modal is the queue's head, but it only shows once
        // next is called.
        assertEquals("welcome-modal", store().stepQueue.peek().stepId);

        next(); // a second track would also ask the server again, racing this step
        View decor = host.getWindow().getDecorView();
        waitFor(() -> find(decor, "You are all set") != null);
        TooltipView modal = tooltip();
        // The modal's overlay sits directly on the decor view, and the step view is centred in it
        // within 1 px on both axes.
        assertSame(decor, modal.overlay.getParent());
        assertEquals(modal.overlay.getWidth() / 2f, rectIn(modal.stepView, modal.overlay).centerX(), 1);
        assertEquals(modal.overlay.getHeight() / 2f, rectIn(modal.stepView, modal.overlay).centerY(), 1);
        assertEquals(0x80000000, modal.backdropView.paint.getColor());
        assertEquals(dp(1), ((MaterialCardView) modal.stepView).getStrokeWidth()); // its border

        tap(decor, "Done");
        // Done on the last step closes it at once, empties the queue, leaves no study marked shown
        // and saves the click as completed.
        assertFalse(modal.isShowing());
        assertTrue(store().stepQueue.isEmpty());
        assertFalse(Plotline.getInstance().getStudyShown());
        waitFor(() -> saved().contains("welcome-flow welcome-modal click CLICK true"));
    }

    @Test
    public void tourTooltipAndSpotlightShowBesideTheBuyButton() {
        HostActivity host = startInitialized();
        View decor = host.getWindow().getDecorView();
        waitFor(() -> find(decor, "Tap Buy to check out") != null);
        TooltipView tip = tooltip();
        RectF buy = rectIn(host.findViewById(R.id.finish_button), tip.overlay);
        // A plain tooltip has no backdrop; its arrow sits on the button's bottom edge at its
        // horizontal centre, and the card starts 8 dp below that edge.
        assertNull(tip.backdropView);
        assertEquals(buy.bottom, tip.arrowView.getY(), 0.5);
        assertEquals(buy.centerX(), rectIn(tip.arrowView, tip.overlay).centerX(), 0.5);
        assertEquals(buy.bottom + dp(8), tip.stepView.getY(), 0.5);

        tap(decor, "Tap Buy to check out");
        assertFalse(tip.isShowing());
        waitFor(() -> find(decor, "This is where you buy") != null);
        TooltipView spotlight = tooltip();
        // The spotlight's hole is exactly the button's rectangle in overlay coordinates.
        assertEquals(buy, spotlight.backdropView.hole);
        assertEquals(0xB3000000, spotlight.backdropView.paint.getColor());
        // Above the element, or at the window's top when there is no room above.
        assertEquals(Math.max(0, buy.top - spotlight.stepView.getHeight()), spotlight.stepView.getY(), 0.5);

        ((ViewGroup) spotlight.stepView).getChildAt(1).performClick(); // the close button
        assertFalse(spotlight.isShowing());
        assertFalse(Plotline.getInstance().getStudyShown());
        // The close button still saves a CLICK, with isCompleted false since the tour goes on.
        waitFor(() -> saved().contains("buy-button-tour tour-tooltip click CLICK false"));
    }

    @Test
    public void tourCoachmarkGivesWayToTheBadgeOnATargetTap() {
        HostActivity host = startInitialized();
        ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
        View buy = host.findViewById(R.id.finish_button);
        // Taps through the tooltip and spotlight to reach the coachmark.
        for (String button : new String[] {"Tap Buy to check out", "This is where you buy"}) {
            waitFor(() -> find(decor, button) != null);
            tap(decor, button);
        }
        waitFor(() -> find(decor, "Got it") != null);
        // The coachmark is the decor view's last child, drawn over the activity's content.
        CoachmarkView coachmark = (CoachmarkView) decor.getChildAt(decor.getChildCount() - 1);
        RectF element = rectIn(buy, coachmark);
        // The circle centres on the button, and its radius is half the button's width, within 1
        // px.
        assertEquals(element.centerX(), coachmark.centerX, 0.5);
        assertEquals(element.centerY(), coachmark.centerY, 0.5);
        assertEquals(element.width() / 2, coachmark.radiusPx, 1);

        // A tap at the circle's centre counts as a tap on the target, which removes the coachmark
        // and moves on to the badge.
        touch(coachmark, coachmark.centerX, coachmark.centerY);
        waitFor(() -> coachmark.getParent() == null);
        assertFalse(Plotline.getInstance().getStudyShown());
        // The badge's bounds stay empty until it is laid out on its anchor, so the wait includes
        // them being set.
        waitFor(() -> StepRenderer.getInstance().activeViewHandle instanceof BadgeFlowView
                && !((BadgeFlowView) StepRenderer.getInstance().activeViewHandle).badgeDrawable.getBounds().isEmpty());
        BadgeDrawable drawable = ((BadgeFlowView) StepRenderer.getInstance().activeViewHandle).badgeDrawable;
        // The bounds match the button's own size, in the button's coordinates.
        assertEquals(new Rect(0, 0, buy.getWidth(), buy.getHeight()), drawable.getBounds()); // pinned to buy
        assertEquals(1, drawable.getNumber());
        assertEquals(0xFFE53935, drawable.getBackgroundColor());
        assertEquals(0xFFFFFFFF, drawable.getBadgeTextColor());
        // The badge step's show is saved as completed, ending the tour.
        waitFor(() -> saved().contains("buy-button-tour tour-badge show true"));
    }

    @Test
    public void coachmarkIgnoresTapsOnItsStepViewAndGoesOnATapOutside() throws Exception {
        HostActivity host = startWithoutTour();
        ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
        JSONObject wordBadge = step("tour-badge");
        // The word "New" replaces the badge value, so there is no number to show.
        wordBadge.getJSONObject("layout").put("value", "New");
        // Only these two steps are loaded, so the queue starts at the coachmark; passing null for
        // both arguments shows the queue's head.
        store().loadFlowSteps("buy-button-tour", new JSONArray().put(step("tour-coachmark")).put(wordBadge));
        store().showNextStep(null, null);
        waitFor(() -> find(decor, "Got it") != null);
        CoachmarkView coachmark = (CoachmarkView) decor.getChildAt(decor.getChildCount() - 1);

        // A tap 2 px inside the step view's top-left corner lands on the card and must leave the
        // coachmark up.
        touch(coachmark, coachmark.stepView.getLeft() + 2, coachmark.stepView.getTop() + 2);
        assertTrue(coachmark.isShowing());
        // A tap near the coachmark's own bottom-right corner dismisses it and leaves the badge at
        // the queue's head.
        touch(coachmark, coachmark.getWidth() - 2, coachmark.getHeight() - 2);
        waitFor(() -> coachmark.getParent() == null);
        assertFalse(Plotline.getInstance().getStudyShown());
        assertEquals("tour-badge", store().stepQueue.peek().stepId);

        // A badge whose text is not a number shows as a plain dot.
        store().showNextStep(null, null);
        waitFor(() -> StepRenderer.getInstance().activeViewHandle instanceof BadgeFlowView
                && !((BadgeFlowView) StepRenderer.getInstance().activeViewHandle).badgeDrawable.getBounds().isEmpty());
        assertFalse(((BadgeFlowView) StepRenderer.getInstance().activeViewHandle).badgeDrawable.hasNumber());
    }

    @Test
    public void skipMovesTheFlowToItsTargetAndEndEndsIt() throws Exception {
        View decor = startWithoutTour().getWindow().getDecorView();
        // Trace: a skips to its target c, dropping b from the queue; c skips with no target to the
        // next step, d; d ends the flow and drops e, so the heads after each tap are c, d, then
        // none.
        load(modal("a", "SKIP", "c", "ALL"), modal("b", "END", "", "ALL"), modal("c", "SKIP", "", "ALL"),
                modal("d", "END", "", "ALL"), modal("e", "END", "", "ALL"));
        String[] shown = {"a", "c", "d"};
        String[] heads = {"c", "d", null};
        for (int i = 0; i < shown.length; i++) {
            String step = shown[i];
            next();
            waitFor(() -> find(decor, step) != null);
            tap(decor, "Done");
            assertNull(find(decor, step));
            assertEquals(heads[i], store().stepQueue.isEmpty() ? null : store().stepQueue.peek().stepId);
        }
        // Only the ending step saves isCompleted true; a's skip was saved with false.
        waitFor(() -> saved().contains("test-flow d click CLICK true"));
        assertTrue(saved().contains("test-flow a click CLICK false"));
    }

    @Test
    public void redirectOpensTheTargetOnAndroidOnly() throws Exception {
        HostActivity host = startWithoutTour();
        View decor = host.getWindow().getDecorView();
        // Both steps redirect, but the IOS one must not start anything on Android.
        load(modal("android", "REDIRECT", "https://example.com/offer", "ANDROID"),
                modal("ios", "REDIRECT", "https://example.com/ios", "IOS"));
        next();
        waitFor(() -> find(decor, "android") != null);
        tap(decor, "Done");
        // Robolectric records the started intent instead of opening it, so the test can read its
        // action and URL.
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/offer"), opened.getData());

        next();
        waitFor(() -> find(decor, "ios") != null);
        tap(decor, "Done");
        // null means no activity was started for the IOS-only redirect.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void dismissAfterClosesTheStepButNotTheNextOne() throws Exception {
        View decor = startWithoutTour().getWindow().getDecorView();
        // The first two steps carry dismissAfter 1 and the third has none.
        load(modal("timed", "SKIP", "", "ALL").put("dismissAfter", 1),
                modal("tapped", "SKIP", "", "ALL").put("dismissAfter", 1), modal("after", "SKIP", "", "ALL"));
        next();
        waitFor(() -> find(decor, "timed") != null);
        // The timed step goes away by itself, with no tap.
        waitFor(() -> find(decor, "timed") == null);
        assertFalse(Plotline.getInstance().getStudyShown());

        next();
        waitFor(() -> find(decor, "tapped") != null);
        // The tapped step's auto-dismiss timer is kept before the tap so its end can be awaited
        // later.
        DelayedRunnableTask timer = StepRenderer.getInstance().autoDismissTask;
        tap(decor, "Done");
        next();
        // Waits until that timer has finished while the third step is up; the step must still be
        // shown, so the earlier step's timer did not close the following one.
        waitFor(() -> find(decor, "after") != null && timer.getStatus() == AsyncTask.Status.FINISHED);
        assertNotNull(find(decor, "after"));
    }

    @Test
    public void stepViewTakesMarginsPaddingAndFontFromItsLayout() throws Exception {
        JSONObject text = step("welcome-sheet").getJSONObject("layout").getJSONArray("layouts").getJSONObject(0);
        text.put("margin", new JSONArray("[8,4]")).put("padding", new JSONArray("[1,2,3,4]"));
        // margin [8,4] is padded with zeros to {8,4,0,0}, while four padding values stay as given.
        Layout layout = new Layout(text);
        assertArrayEquals(new int[] {8, 4, 0, 0}, layout.margin);
        assertArrayEquals(new int[] {1, 2, 3, 4}, layout.padding);
        TextView view = (TextView) FlowViewBuilder.buildStepView(RuntimeEnvironment.getApplication(), layout, null, null);
        ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // The four values map to top, right, bottom and left, each converted from dp.
        assertArrayEquals(new int[] {dp(8), dp(4), 0, 0},
                new int[] {m.topMargin, m.rightMargin, m.bottomMargin, m.leftMargin});
        assertArrayEquals(new int[] {dp(1), dp(2), dp(3), dp(4)}, new int[] {view.getPaddingTop(),
                view.getPaddingRight(), view.getPaddingBottom(), view.getPaddingLeft()});

        Typeface brand = Typeface.create("serif", Typeface.ITALIC);
        // A cached typeface under a made-up family name lets the builder find it without loading a
        // font file.
        FontCache.getInstance().typefaces.put("FlowTestBrand", brand);
        text.getJSONObject("styles").put("fontFamily", "FlowTestBrand");
        TextView styled = (TextView) FlowViewBuilder.buildStepView(RuntimeEnvironment.getApplication(),
                new Layout(text), null, null);
        // The built view uses that same cached typeface object.
        assertEquals(brand, styled.getTypeface());
    }
}
