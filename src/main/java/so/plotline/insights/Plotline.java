/*
 * Holds the SDK's process-wide settings and runtime state in one lazily created object reached
 * through getInstance, and offers static entry points that hand work to Callbacks,
 * AttributeSyncTask, EventTrigger and ThemeHelper. init registers the activity lifecycle callbacks
 * before starting Callbacks, and lifecycleRegistered limits that to once per instance. On each
 * resume the callbacks record the activity, name the page "a:" plus the activity's simple class
 * name, notify the page listener, show the floating button and swap in a new page inspector. Init
 * completion is coordinated through the initialized flag and the initCallbacks list, which share
 * one lock.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import so.plotline.insights.Database.AttributeSyncTask;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Helpers.ThemeHelper;
import so.plotline.insights.Models.DeviceInfo;
import so.plotline.insights.Models.FlowManager;
import so.plotline.insights.Models.StudyManager;
import so.plotline.insights.Tasks.PageFlowInspector;

/**
 * The SDK's entry point for the host app and the state every part shares. The host calls init
 * once, then identify and track; the server's base URL and debug logging are settings.
 */
public class Plotline {
    public static Plotline instance;

    public String apiKey;
    /**
     * volatile so getInitialized sees writes made on other threads; writes go through
     * setInitialized under the initCallbacks lock, pairing with the check in registerInitCallback.
     */
    public volatile boolean initialized = false;
    /**
     * Actions waiting for init to finish; CopyOnWriteArrayList lets the list be iterated while
     * registerInitCallback adds to it.
     */
    public final List<Callbacks.Action> initCallbacks = new CopyOnWriteArrayList<>();
    public UserDatabase db;
    public DeviceInfo defaultAttributes = new DeviceInfo();
    /**
     * Base URL used until setEndpoint replaces it.
     */
    public String endpoint = "http://localhost:8080/";
    public boolean isTestUser = false;
    public String testUserToken = "";
    public boolean shouldEnableDebug = false;
    public boolean shouldRegisterAttributesEvents = true;
    public boolean shouldEnableNoCodeEvents = false;
    public List<JSONObject> noCodeEvents = new ArrayList<>();
    public boolean shouldEnableFlows = true;
    public long searchIntervalMillis = 1000;
    public String metricEventsType = "";
    public List<String> metricEvents = new ArrayList<>();
    public List<String> events = new ArrayList<>();
    public List<String> attributes = new ArrayList<>();
    public HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap = new HashMap<>();
    /**
     * Both stores are final, so getFlowStore and getStudyStore hand back the same managers for the
     * instance's whole life.
     */
    public final FlowManager flowStore = new FlowManager();
    public final StudyManager studyStore = new StudyManager();
    /**
     * These are volatile so a read on any thread sees the latest write from the lifecycle
     * callbacks or setters.
     */
    public volatile boolean studyShown = false;
    public volatile Activity resumedActivity;
    public volatile String currentPage;
    public StepRenderer.IdCallback currentPageListener;
    public PageFlowInspector pageFlowInspector;
    /**
     * Guards registerLifecycle, so calling init more than once does not add the callbacks again.
     */
    public boolean lifecycleRegistered = false;

    /**
     * The first call creates the instance and later calls return that same object, so every setter
     * below changes state shared by the whole SDK.
     */
    public static Plotline getInstance() {
        if (instance == null) {
            instance = new Plotline();
        }
        return instance;
    }

    /**
     * Starts the SDK: fetches the config on the thread pool, and follows the app's activities to
     * know the current page.
     */
    public static void init(Context context, String apiKey, String userId) {
        // The application context is cast to Application, which registering lifecycle callbacks
        // needs; registering comes before Callbacks.start so page tracking is in place while
        // startup runs.
        getInstance().registerLifecycle((Application) context.getApplicationContext());
        Callbacks.start(context, apiKey, userId);
    }

    /**
     * Runs on the serial executor, so attributes are written in the order they were identified and
     * two calls never insert the same name at once.
     */
    public static void identify(JSONObject attributes) {
        new AttributeSyncTask(attributes).execute();
    }

    /**
     * The one- and two-argument overloads pass null for what they omit, so all three end in the
     * same EventTrigger.trackEvent call.
     */
    public static void track(String eventName) {
        EventTrigger.trackEvent(eventName, null, null);
    }

    public static void track(String eventName, JSONObject properties) {
        EventTrigger.trackEvent(eventName, properties, null);
    }

    public static void track(String eventName, JSONObject properties, Context context) {
        EventTrigger.trackEvent(eventName, properties, context);
    }

    public static void setColor(JSONObject colors) {
        // A new ThemeHelper is made for each call, and parsing the colors is left to it.
        new ThemeHelper().parseColors(colors);
    }

    public void registerLifecycle(Application application) {
        // Returns at once on a repeat call so the Application does not get a second set of the
        // same callbacks.
        if (lifecycleRegistered) {
            return;
        }
        lifecycleRegistered = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Stored first, so the listener and inspector below already see this activity
                // through getResumedActivity and getCurrentFragments.
                resumedActivity = activity;
                // For example, an activity class named CheckoutActivity gives the page id
                // "a:CheckoutActivity".
                currentPage = "a:" + activity.getClass().getSimpleName();
                if (currentPageListener != null) {
                    currentPageListener.onId(currentPage);
                }
                StepRenderer.showFloatingButton(activity);
                // One inspector per page: the previous page's one stops polling.
                if (pageFlowInspector != null) {
                    pageFlowInspector.setStopped(true);
                }
                // The new inspector is built for the page id set above and starts on this
                // activity.
                pageFlowInspector = new PageFlowInspector(currentPage);
                pageFlowInspector.inspectPage(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Cleared only when the paused activity is the recorded one; if a newer activity
                // has already resumed, a late pause of the old one leaves the newer value in
                // place.
                if (resumedActivity == activity) {
                    resumedActivity = null;
                }
            }

            // The remaining callbacks are required by the interface and do nothing.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    public void initialize(String apiKey, String userId) {
        // Only the user id goes into defaultAttributes here; the device fields come from
        // setDefaultAttributes.
        this.apiKey = apiKey;
        defaultAttributes.setUserId(userId);
    }

    public String getApiKey() {
        return apiKey;
    }

    public boolean getInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        // Written under the same lock that registerInitCallback checks under, so an action is
        // either queued before the flag turns true or sees it true and runs.
        synchronized (initCallbacks) {
            this.initialized = initialized;
        }
    }

    /**
     * Holds the action until init completes; once initialized, it runs at once, so an action
     * registered while init runs the held ones is never lost.
     */
    public void registerInitCallback(Callbacks.Action action) {
        synchronized (initCallbacks) {
            if (!initialized) {
                initCallbacks.add(action);
                return;
            }
        }
        // Runs outside the lock on the caller's thread, so a slow action does not hold up
        // setInitialized or other registrations.
        action.onComplete();
    }

    public List<Callbacks.Action> getInitCallbacks() {
        return initCallbacks;
    }

    public void clearCallBacks() {
        // Clearing leaves initialized untouched, so actions registered afterwards are still queued
        // or run according to that flag.
        initCallbacks.clear();
    }

    public UserDatabase getDb() {
        return db;
    }

    public void setDb(UserDatabase db) {
        this.db = db;
    }

    /**
     * Fills the device fields of defaultAttributes; the user id is set separately by initialize.
     */
    public void setDefaultAttributes(String appVersion, String androidVersion, String deviceId) {
        defaultAttributes.setAppVersion(appVersion);
        defaultAttributes.setAndroidVersion(androidVersion);
        defaultAttributes.setDeviceId(deviceId);
    }

    public DeviceInfo getDefaultAttributes() {
        return defaultAttributes;
    }

    public String getLocale() {
        // Read from the JVM default on each call, for example "en_US", so a locale change while
        // the app runs shows in the next call.
        return Locale.getDefault().toString();
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * The server's base URL, such as "http://127.0.0.1:8080/". Set it before init: requests keep
     * the URL they were first built with.
     */
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public boolean getIsTestUser() {
        return isTestUser;
    }

    public void setIsTestUser(boolean isTestUser) {
        this.isTestUser = isTestUser;
    }

    public String getIsTestUserHeader() {
        // The flag as the text "true" or "false", in the form a header value takes.
        return String.valueOf(isTestUser);
    }

    public String getTestUserToken() {
        return testUserToken;
    }

    public void setTestUserToken(String testUserToken) {
        this.testUserToken = testUserToken;
    }

    public boolean getShouldEnableDebug() {
        return shouldEnableDebug;
    }

    public void setShouldEnableDebug(boolean shouldEnableDebug) {
        this.shouldEnableDebug = shouldEnableDebug;
    }

    public boolean shouldRegisterAttributesEvents() {
        return shouldRegisterAttributesEvents;
    }

    public void setShouldRegisterAttributesEvents(boolean shouldRegisterAttributesEvents) {
        this.shouldRegisterAttributesEvents = shouldRegisterAttributesEvents;
    }

    public void setShouldEnableNoCodeEvents(boolean shouldEnableNoCodeEvents) {
        this.shouldEnableNoCodeEvents = shouldEnableNoCodeEvents;
    }

    /**
     * Setters like this one keep the caller's list object itself, so later changes the caller
     * makes to it show up here.
     */
    public void setNoCodeEvents(List<JSONObject> noCodeEvents) {
        this.noCodeEvents = noCodeEvents;
    }

    public boolean getShouldEnableFlows() {
        return shouldEnableFlows;
    }

    public void setShouldEnableFlows(boolean shouldEnableFlows) {
        this.shouldEnableFlows = shouldEnableFlows;
    }

    public long getSearchIntervalMillis() {
        return searchIntervalMillis;
    }

    public void setSearchIntervalMillis(long searchIntervalMillis) {
        this.searchIntervalMillis = searchIntervalMillis;
    }

    public String getMetricEventsType() {
        return metricEventsType;
    }

    public void setMetricEventsType(String metricEventsType) {
        this.metricEventsType = metricEventsType;
    }

    public List<String> getMetricEvents() {
        return metricEvents;
    }

    public void setMetricEvents(List<String> metricEvents) {
        this.metricEvents = metricEvents;
    }

    public List<String> getEvents() {
        return events;
    }

    public void setEvents(List<String> events) {
        this.events = events;
    }

    public List<String> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<String> attributes) {
        this.attributes = attributes;
    }

    public HashMap<String, ArrayList<JSONObject>> getCompositeCodeEventsMap() {
        return compositeCodeEventsMap;
    }

    public void setCompositeCodeEventsMap(HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap) {
        this.compositeCodeEventsMap = compositeCodeEventsMap;
    }

    public FlowManager getFlowStore() {
        return flowStore;
    }

    public StudyManager getStudyStore() {
        return studyStore;
    }

    public boolean getStudyShown() {
        return studyShown;
    }

    public void setStudyShown(boolean studyShown) {
        this.studyShown = studyShown;
    }

    public Activity getResumedActivity() {
        return resumedActivity;
    }

    public String getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPageListener(StepRenderer.IdCallback currentPageListener) {
        this.currentPageListener = currentPageListener;
    }

    /**
     * The resumed activity's fragments, read when asked so fragments added later are included.
     */
    public List<Fragment> getCurrentFragments() {
        // instanceof is false for null, so with no resumed activity, or one that is not a
        // FragmentActivity, a new empty list comes back.
        if (resumedActivity instanceof FragmentActivity) {
            return ((FragmentActivity) resumedActivity).getSupportFragmentManager().getFragments();
        }
        return new ArrayList<>();
    }

    public String getFramework() {
        // The same constant on every call.
        return "NATIVE";
    }
}
