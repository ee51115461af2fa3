// Runner of the example: starts the stand-in server and ExampleHostActivity under Robolectric, and prints what the server received and what the SDK put on screen.
package so.plotline.insights.example;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;
import so.plotline.insights.StepRenderer;
import standin.StandInServer;

/**
 * Run with: mvn -q test -Dtest=ExampleRun
 * and, to see the server refuse a wrong key: mvn -q test -Dtest=ExampleRun -Dexample.apiKey=wrong-key
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        // Clears the SDK's static singletons and the cached ApiClient Retrofit fields, so this run
        // builds fresh ones against the new endpoint instead of reusing objects left by an earlier
        // run in the same JVM.
        Plotline.instance = null;
        ApiClient.shortTimeoutRetrofit = null;
        ApiClient.longTimeoutRetrofit = null;
        StepRenderer.instance = null;

        StandInServer server = StandInServer.start(StandInServer.EXAMPLE_KEY, 0);
        try {
            // The endpoint has to be set before the activity is built, because ExampleHostActivity
            // reads both properties in onCreate.
            System.setProperty("example.endpoint", server.url());
            // A key given on the command line is kept, so a wrong key reaches the server and gets
            // refused. Otherwise the server's own key is used.
            if (System.getProperty("example.apiKey") == null) {
                System.setProperty("example.apiKey", StandInServer.EXAMPLE_KEY);
            }
            System.out.println("example: server at " + server.url() + ", app key " + System.getProperty("example.apiKey"));

            // Robolectric's device has no ANDROID_ID, which the SDK sends as device-id.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, "example-device");
            // setup() drives the activity through onCreate, so the SDK's init, identify and track
            // run here.
            ExampleHostActivity activity = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
            assertNotNull(activity);

            // Waits for the study dialog; a refused key ends the wait early, since nothing follows it.
            Fragment study = null;
            // The loop stops on the first of three conditions: the dialog is found, 15 s pass, or
            // 1 s passes after a 401 is seen. For example, a 401 seen at 2000 ms ends the wait by
            // about 3000 ms instead of 15000.
            long deadline = System.currentTimeMillis() + 15000;
            long refusedAt = 0;
            while (study == null && System.currentTimeMillis() < deadline
                    && (refusedAt == 0 || System.currentTimeMillis() < refusedAt + 1000)) {
                // Idling the main looper runs the callbacks the SDK posted there. That is how
                // network results take effect and the "Study" fragment gets added.
                shadowOf(Looper.getMainLooper()).idle();
                study = activity.getSupportFragmentManager().findFragmentByTag("Study");
                // Once refusedAt is set the scan stops, so the one-second grace counts from the
                // first 401 found.
                if (refusedAt == 0) {
                    for (StandInServer.Request r : server.requests()) {
                        if (r.status == 401) {
                            refusedAt = System.currentTimeMillis();
                        }
                    }
                }
                // The sleep gives the SDK's background network work time to finish between looper
                // drains.
                Thread.sleep(50);
            }
            // A final drain, so anything posted after the last check is applied before printing.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("example: the server received " + server.requests().size() + " requests");
            System.out.println("example: SDK initialized: " + Plotline.getInstance().getInitialized());
            System.out.println("example: study dialog shown: " + (study != null));
            // getView() is null when the fragment has not created its view.
            if (study != null && study.getView() != null) {
                printTexts(study.getView());
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth-first and prints each TextView whose own visibility is VISIBLE and
     * whose text is non-empty. A Button is a TextView, so button labels print too. Ancestor
     * visibility is not checked.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (view.getVisibility() == View.VISIBLE && text.length() > 0) {
                System.out.println("example: on screen: " + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
