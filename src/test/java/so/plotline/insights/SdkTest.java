package so.plotline.insights;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import so.plotline.insights.Network.ApiClient;
import standin.StandInServer;

/**
 * Base of the tests: the stand-in server, a host activity that starts the SDK against it the way
 * a host app does, and a wait that runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    /**
     * Static because Robolectric builds HostActivity itself; startServer sets both before any
     * activity is created, and onCreate reads them.
     */
    public static String endpoint;
    public static String apiKey;
    public StandInServer server;

    /** Page "a:HostActivity", with a "Buy" button whose id name is finish_button. */
    public static class HostActivity extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout content = new LinearLayout(this);
            Button buy = new Button(this);
            buy.setId(R.id.finish_button);
            buy.setText("Buy");
            content.addView(buy);
            setContentView(content);
            // The endpoint is set before init so that init's first calls already go to this test's
            // server.
            Plotline.getInstance().setEndpoint(endpoint);
            Plotline.init(this, apiKey, "user-1");
        }
    }

    @Before
    public void startServer() throws IOException {
        // The SDK's state is static and outlives a test.
        Plotline.instance = null;
        StepRenderer.instance = null;
        // Cleared with the rest of the static state, so nothing from the last test's server is
        // reused.
        ApiClient.shortTimeoutRetrofit = null;
        ApiClient.longTimeoutRetrofit = null;
        // Port 0 takes any free port, so each test's endpoint differs from the last one's.
        server = StandInServer.start(StandInServer.EXAMPLE_KEY, 0);
        endpoint = server.url();
        apiKey = StandInServer.EXAMPLE_KEY;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void stopServer() {
        // A delay or a call still running would end in the next test, on its SDK.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // waitFor moves the looper clock on 50 ms per round, so pending delays run out here as
        // well.
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && calls(ApiClient.shortTimeoutRetrofit) == 0
                && calls(ApiClient.longTimeoutRetrofit) == 0 && shadowOf(Looper.getMainLooper()).isIdle());
        server.stop();
    }

    static int calls(Retrofit retrofit) {
        if (retrofit == null) {
            return 0;
        }
        // Running plus queued calls; a client never built counts as 0.
        OkHttpClient client = (OkHttpClient) retrofit.callFactory();
        return client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount();
    }

    public HostActivity startHost() {
        // setup() takes the activity through create, start and resume, so onCreate starts the SDK
        // here.
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    public HostActivity startInitialized() {
        HostActivity activity = startHost();
        waitFor(() -> Plotline.getInstance().getInitialized());
        return activity;
    }

    /** HostActivity, initialized, with its page inspector stopped so the buy-button tour stays off. */
    public HostActivity startWithoutTour() {
        HostActivity host = startHost();
        // Stopped before waitFor runs the looper, so the inspector is off before any of init's
        // work runs.
        Plotline.getInstance().pageFlowInspector.setStopped(true);
        waitFor(() -> Plotline.getInstance().getInitialized());
        return host;
    }

    /** Runs the main looper, moving its clock on, until the condition holds; fails after 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        // nanoTime is real time and does not follow the looper's clock: 15 s is 15_000_000_000 ns.
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("condition not met in time");
            }
            // Each round moves the looper clock 50 ms. The 20 ms sleep gives the server and
            // network threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs what the last round posted for the current moment.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the shown text as a user does: on the nearest view up from it that takes clicks. */
    public static void tap(View root, String text) {
        tap(root, text, 1);
    }

    /** Taps the same view times times in a row, before anything they start has run. */
    public static void tap(View root, String text, int times) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        for (int i = 0; i < times; i++) {
            view.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View find(View view, String text) {
        // isShown skips hidden views with the same text; the first match in depth-first order
        // wins.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The requests the server received on this path, oldest first. */
    public List<StandInServer.Request> requests(String path) {
        List<StandInServer.Request> found = new ArrayList<>();
        for (StandInServer.Request request : server.requests()) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }
}
