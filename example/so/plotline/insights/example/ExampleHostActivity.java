// Example host app for the SDK: one screen that starts the SDK against the server named by the runner, identifies its user and tracks an event.
package so.plotline.insights.example;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Plotline;
import standin.StandInServer;

/**
 * The server URL and API key come from the system properties "example.endpoint" and
 * "example.apiKey" (set by ExampleRun); the key defaults to the stand-in server's.
 */
public class ExampleHostActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Example shop");
        content.addView(title);
        Button buy = new Button(this);
        // The SDK finds elements by id name in the app package, so the id comes from its R.
        buy.setId(so.plotline.insights.R.id.finish_button);
        buy.setText("Buy");
        content.addView(buy);
        setContentView(content);

        // Falls back to StandInServer.EXAMPLE_KEY, the key ExampleRun starts its server with, so
        // launching the activity alone still sends the key that server accepts.
        String apiKey = System.getProperty("example.apiKey", StandInServer.EXAMPLE_KEY);
        // Set before Plotline.init below. Without the property, the endpoint the SDK already holds
        // is kept.
        Plotline.getInstance().setEndpoint(System.getProperty("example.endpoint", Plotline.getInstance().getEndpoint()));
        Plotline.getInstance().setShouldEnableDebug(true);
        Plotline.init(this, apiKey, "example-user");
        // JSONObject.put declares JSONException. A fixed key and string value cannot trigger it,
        // so it is rethrown unchecked.
        try {
            Plotline.identify(new JSONObject().put("plan", "pro"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Plotline.track("Open Survey");
    }
}
