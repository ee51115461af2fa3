/*
 * Handles an incoming link by reading its "token" query parameter. When a token is present, it
 * marks the shared Plotline instance as a test user with that token, relaunches the app's launcher
 * activity and closes itself. Without a token it just closes.
 */
package so.plotline.insights.Activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import so.plotline.insights.Plotline;
import so.plotline.insights.R;

public class PlotlineActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plotline);

        String token = extractToken(getIntent().getData());
        if (token == null) {
            finish();
        } else {
            Plotline.getInstance().setIsTestUser(true);
            Plotline.getInstance().setTestUserToken(token);

            // This may be null if the package has no launcher activity; then nothing is relaunched.
            Intent intent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
            if (intent != null) {
                startActivity(intent);
            }
            finish();
        }
    }

    /**
     * Returns null when the intent carried no URI or the URI has no "token" parameter, which makes
     * onCreate finish straight away.
     */
    public String extractToken(Uri data) {
        String token = null;
        if (data != null) {
            token = data.getQueryParameter("token");
        }
        return token;
    }
}
