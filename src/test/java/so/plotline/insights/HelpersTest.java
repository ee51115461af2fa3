/*
 * Exercises the SDK's standalone helpers under Robolectric: the debug logger, a listener that fans
 * one click out to several listeners, two background tasks, the coachmark animator and the view
 * geometry utilities. The only shared state is the Plotline singleton, which the log test resets
 * before it checks whether messages are written.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static so.plotline.insights.SdkTest.waitFor;

import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkAnimator;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.Logger;
import so.plotline.insights.Listeners.MultiClickListener;
import so.plotline.insights.Tasks.DelayedRunnableTask;
import so.plotline.insights.Tasks.DeleteFileTask;

/** The debug log and the helpers a caller may use on their own. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void debugLogWritesOnlyWhenDebugIsOn() {
        // Clearing the singleton gives a fresh instance with debug off, so the first message is
        // dropped and the single DEBUG entry asserted below is the second one.
        Plotline.instance = null;
        Logger.log("hidden");
        Plotline.getInstance().setShouldEnableDebug(true);
        Logger.log("shown");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Plotline");
        assertEquals(1, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        // Only the suffix is checked because the logger puts its own text before the message,
        // ending in a comma and a space.
        assertTrue(logs.get(0).msg.endsWith(", shown"));
    }

    @Test
    public void helpersRunTheirWork() throws Exception {
        List<String> calls = new ArrayList<>();
        MultiClickListener clicks = new MultiClickListener();
        clicks.addListener(v -> calls.add("first"));
        clicks.addListener(v -> calls.add("second"));
        // Listeners run in the order they were added, which the exact positions 0 and 1 below
        // check; the null view is passed straight through to them.
        clicks.onClick(null);

        // The delayed task, the delete task and the animator finish in no fixed order, so only
        // their presence is checked below, not their positions.
        new DelayedRunnableTask(() -> calls.add("delayed"), 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot.png");
        assertTrue(file.createNewFile());
        new DeleteFileTask(file.getPath()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        List<Float> progress = new ArrayList<>();
        // Built with true, the animator reports progress starting at 1 and ending at 0, as the
        // first and last recorded values show.
        new CoachmarkAnimator(true).setDuration(100).setProgressListener(progress::add)
                .setEndListener(() -> calls.add("animated")).build().start();
        // Four calls means both clicks, the delayed run and the end callback; the file must also
        // be gone.
        waitFor(() -> calls.size() == 4 && !file.exists());

        assertEquals("first", calls.get(0));
        assertEquals("second", calls.get(1));
        assertTrue(calls.contains("delayed") && calls.contains("animated"));
        assertEquals(1f, progress.get(0), 0f);
        assertEquals(0f, progress.get(progress.size() - 1), 0f);
    }

    @Test
    public void viewUtilsConvertAndPlace() {
        float density = android.content.res.Resources.getSystem().getDisplayMetrics().density;
        assertEquals(8 * density, ViewUtils.dpToPx(8), 0.001f);
        assertEquals(8, ViewUtils.pxToDp(8 * density), 0.001f);
        // Gravity maps to a fixed index: TOP gives 3 and CENTER gives 1.
        assertEquals(3, ViewUtils.gravityToIndex(Gravity.TOP));
        assertEquals(1, ViewUtils.gravityToIndex(Gravity.CENTER));
        int width = ViewUtils.getScreenWidth();
        // A rect whose left edge sits exactly at the screen width still counts as on screen, one
        // pixel further right does not, and a rect wholly left of zero is off screen.
        assertTrue(ViewUtils.isOnScreen(new RectF(width, 0, width + 10, 10)));
        assertFalse(ViewUtils.isOnScreen(new RectF(width + 1, 0, width + 10, 10)));
        assertFalse(ViewUtils.isOnScreen(new RectF(-10, 0, -1, 10)));
    }
}
