/*
 * Starts the SDK. The constructor gathers app and device details and builds the Room database.
 * doInBackground hands these to the Plotline singleton and then requests the init config. The
 * response callback parses the config into the singleton's stores and settings, and marks the SDK
 * initialized. It then records the default identify and app-open events, replays the server events
 * and finally runs and clears the queued init callbacks.
 */
package so.plotline.insights.Tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.room.Room;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Callbacks;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Helpers.JsonParsers;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Network.JsonCallback;
import so.plotline.insights.Plotline;

public class InitTask extends AsyncTask<Void, Void, Void> {
    public UserDatabase db;
    public String appVersion = "";
    public String androidVersion = "";
    public String androidId = "";
    public String apiKey;
    public String userId;

    @SuppressLint("HardwareIds")
    public InitTask(Context appContext, String apiKey, String userId) {
        // The application context is used so the database does not hold the caller's context.
        // "event-db-4" is the database file name.
        this.db = Room.databaseBuilder(appContext.getApplicationContext(),
                UserDatabase.class, "event-db-4").build();

        // If getPackageInfo throws, the two lines after it are skipped too, so all three values
        // stay as empty strings.
        try {
            appVersion = appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0).versionName;
            androidVersion = String.valueOf(Build.VERSION.SDK_INT);
            androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        this.apiKey = apiKey;
        this.userId = userId;
    }

    @Override
    public Void doInBackground(Void... params) {
        // The singleton is initialized with the key and user first, and only then given the
        // database and default attributes.
        Plotline.getInstance().initialize(apiKey, userId);
        Plotline.getInstance().setDb(db);
        Plotline.getInstance().setDefaultAttributes(appVersion, androidVersion, androidId);


        // doInBackground returns as soon as the request is started and does not wait for the
        // response. All setup after this point happens in the callback.
        ApiRequests.fetchInitConfig(new JsonCallback() {
            @Override
            public void onJsonReceived(JSONObject res) {

                // These defaults exist only so the variables are assigned. A missing required key
                // throws before they are used.
                JSONArray events = new JSONArray();
                JSONArray attributes = new JSONArray();
                JSONArray studies = new JSONArray();
                JSONArray noCodeEvents = new JSONArray();
                ArrayList<JSONObject> compositeCodeEvents = new ArrayList<>();
                HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap = new HashMap<>();

                try {
                    // data, events, attributes, studies, noCodeEvents and compositeCodeEvents are
                    // required. If any is missing, the code throws before anything is set on the
                    // singleton, so the SDK stays uninitialized and no callbacks run.
                    JSONObject data = res.getJSONObject("data");
                    events = data.getJSONArray("events");
                    attributes = data.getJSONArray("attributes");
                    studies = data.getJSONArray("studies");
                    noCodeEvents = data.getJSONArray("noCodeEvents");
                    JSONArray codeCompositeEventsInput = data.getJSONArray("compositeCodeEvents");

                    compositeCodeEvents = JsonParsers.toJsonObjectList(codeCompositeEventsInput);
                    // Groups composite events by their triggering code event. Example: items named
                    // checkout, checkout and signup give {checkout: [first, second], signup:
                    // [third]}. An item without codeEventName aborts the rest of the init.
                    for (JSONObject item : compositeCodeEvents) {
                        String eventName = item.getString("codeEventName");
                        if (!compositeCodeEventsMap.containsKey(eventName)) {
                            compositeCodeEventsMap.put(eventName, new ArrayList<>());
                        }
                        ArrayList<JSONObject> currList = compositeCodeEventsMap.get(eventName);
                        currList.add(item);
                    }

                    // Optional settings are applied only when present; otherwise the singleton
                    // keeps the value it already had.
                    if (data.has("shouldRegisterAttributesEvents")) {
                        Plotline.getInstance().setShouldRegisterAttributesEvents(data.getBoolean("shouldRegisterAttributesEvents"));
                    }

                    if (data.has("shouldEnableNoCodeEvents")) {
                        Plotline.getInstance().setShouldEnableNoCodeEvents(data.getBoolean("shouldEnableNoCodeEvents"));
                    }

                    if (data.has("shouldEnableFlows")) {
                        Plotline.getInstance().setShouldEnableFlows(data.getBoolean("shouldEnableFlows"));
                    }

                    if (data.has("searchIntervalMillis")) {
                        Plotline.getInstance().setSearchIntervalMillis(data.getLong("searchIntervalMillis"));
                    }

                    if (data.has("productColors")) {
                        // Colors go through a static setter, unlike the instance setters around
                        // it.
                        Plotline.setColor(data.getJSONObject("productColors"));
                    }

                    if (data.has("flows")) {
                        JSONArray flows = data.getJSONArray("flows");
                        Plotline.getInstance().getFlowStore().loadFlows(flows);
                    }

                    if (data.has("metricEventsType")) {
                        String metricType = data.getString("metricEventsType");
                        Plotline.getInstance().setMetricEventsType(metricType);
                    }

                    if (data.has("metricEvents")) {
                        JSONArray metricEvents = data.getJSONArray("metricEvents");
                        Plotline.getInstance().setMetricEvents(JsonParsers.toStringList(metricEvents));
                    }

                    Plotline.getInstance().setEvents(JsonParsers.toStringList(events));
                    Plotline.getInstance().setAttributes(JsonParsers.toStringList(attributes));
                    Plotline.getInstance().setCompositeCodeEventsMap(compositeCodeEventsMap);

                    Plotline.getInstance().getStudyStore().loadStudies(studies);

                    Plotline.getInstance().setNoCodeEvents(JsonParsers.toJsonObjectList(noCodeEvents));
                    // The flag is set only after every store is loaded, and before identify and
                    // track are called below.
                    Plotline.getInstance().setInitialized(true);

                    // Create default identified event
                    Plotline.identify(new JSONObject());

                    // Capture default App Open event
                    Plotline.track("Default: App Open");

                    Log.d("Plotline", "Plotline SDK successfully initialized");

                    // Server events are replayed after the app-open event, each with its own
                    // properties. This has its own try block: an entry without eventName or
                    // properties stops the remaining entries, but the init callbacks still run.
                    if (data.has("serverEvents")) {
                        try {
                            JSONArray serverEvents = data.getJSONArray("serverEvents");

                            for (int i = 0; i < serverEvents.length(); i++) {
                                JSONObject serverEvent = serverEvents.getJSONObject(i);
                                String name = serverEvent.getString("eventName");
                                JSONObject props = serverEvent.getJSONObject("properties");

                                Plotline.track(name, props);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Each callback has its own try block, so one that throws does not stop the
                    // others.
                    for (Callbacks.Action cb : Plotline.getInstance().getInitCallbacks()) {
                        try {
                            cb.onComplete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The list is cleared only after every callback has run. If an earlier
                    // JSONException occurs, the callbacks are neither run nor cleared.
                    Plotline.getInstance().clearCallBacks();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        return null;
    }
}
