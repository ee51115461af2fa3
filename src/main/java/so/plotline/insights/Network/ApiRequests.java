/*
 * Builds and sends each request the SDK makes to its server. Every method follows the same path:
 * get an ApiService from an ApiClient Retrofit, read the identifying header values from the
 * Plotline singleton, build or take a JSON body where the endpoint has one, then enqueue the call
 * so the caller never blocks. uploadScreenshot and registerPage use the long-timeout client and
 * the rest use the short one. Only fetchInitConfig and triggerCampaign parse a reply for a
 * JsonCallback, and uploadScreenshot hands its reply to ImageUploadCallback. A JSONException while
 * building a body is printed, and the request still goes out.
 */
package so.plotline.insights.Network;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Plotline;

public class ApiRequests {

    /**
     * Writes to the error log under the tag Plotline; for example, apiName "Init API" with
     * errorString "timeout" logs "Error in Init API: timeout".
     */
    public static void logError(String apiName, String errorString){
        Log.e("Plotline","Error in " + apiName + ": " + errorString);
    }

    /**
     * Asks the server for the SDK configuration with a POST that carries only the identifying
     * headers. The callback fires only when a 2xx reply parses as a JSON object; otherwise it is
     * not called, and an error body or exception is logged when there is one.
     */
    public static void fetchInitConfig(final JsonCallback jsonCallback){
        final ApiService apiService = ApiClient.getShortTimeoutRetrofit().create(ApiService.class);
        Plotline plotline = Plotline.getInstance();
        // Header values are read each time the method runs, so a user id or locale changed on
        // Plotline applies from the next request on.
        Call<ResponseBody> call = apiService.initSdk(plotline.getApiKey(),
                plotline.getDefaultAttributes().getDeviceId(),
                plotline.getDefaultAttributes().getUserId(),
                plotline.getLocale(),
                plotline.getDefaultAttributes().getSdkVersion(),
                plotline.getDefaultAttributes().getPlatform(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader());

        // Retrofit on Android runs the call off the calling thread and delivers these callbacks on
        // the main thread, so onJsonReceived runs there.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Retrofit leaves body() null for non-2xx statuses, and the server's error
                    // text is then in errorBody instead.
                    if (response.body() == null) {
                        if (response.errorBody() != null)
                            logError("Init API", response.errorBody().string());
                        return;
                    }
                    // string() reads the whole reply into memory and closes it, so the body can be
                    // consumed only once.
                    String text = response.body().string();
                    // A reply that is not a JSON object throws JSONException here and ends up in
                    // the log instead of the callback.
                    JSONObject jsonObject = new JSONObject(text);
                    jsonCallback.onJsonReceived(jsonObject);
                } catch (IOException | JSONException e) {
                    logError("Init API", e.toString());
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network errors, including the five-second timeouts of the short client, arrive
                // here instead of in onResponse.
                if (t != null)
                    logError("Init API", t.toString());
            }
        });
    }

    /**
     * Registers an event's shape: its name plus, when given, its property key names, the activity
     * name and the androidIds list. Each null argument leaves its key out of the body. For
     * example, eventName "signup" with propertyKeys ["plan"] and nulls elsewhere sends
     * {"eventName":"signup","propertyKeys":["plan"]}.
     */
    public static void registerEvent(final String eventName, final List<String> propertyKeys,
                                     final String activityName, final List<String> androidIds) {
        final ApiService apiService = ApiClient.getShortTimeoutRetrofit().create(ApiService.class);
        final Plotline plotline = Plotline.getInstance();
        JSONObject eventData = new JSONObject();
        try {
            eventData.put("eventName", eventName);
            if (propertyKeys != null) {
                JSONArray propertyKeysJSON = new JSONArray();
                for (String property : propertyKeys) {
                    propertyKeysJSON.put(property);
                }
                eventData.put("propertyKeys", propertyKeysJSON);
            }
            if(activityName != null){
                eventData.put("activityName", activityName);
            }
            if(androidIds != null){
                JSONArray androidIdsJson = new JSONArray();
                for(String androidId : androidIds){
                    androidIdsJson.put(androidId);
                }
                eventData.put("androidIds", androidIdsJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body text goes last, after the same eight header values that every request in this
        // class passes.
        Call<ResponseBody> call = apiService.registerEvent(plotline.getApiKey(),
                plotline.getDefaultAttributes().getDeviceId(),
                plotline.getDefaultAttributes().getUserId(),
                plotline.getLocale(),
                plotline.getDefaultAttributes().getSdkVersion(),
                plotline.getDefaultAttributes().getPlatform(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                eventData.toString());

        // The outcome is ignored either way, so the event is sent once with no retry and no
        // logging.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Wraps the caller's array as {"attributes":[...]} and passes its entries through unchanged. A
     * null array makes put remove the key, so the body becomes {}.
     */
    public static void registerAttributes(JSONArray attributesJson){
        final ApiService apiService = ApiClient.getShortTimeoutRetrofit().create(ApiService.class);
        final Plotline plotline = Plotline.getInstance();
        JSONObject attributesData = new JSONObject();
        try {
            attributesData.put("attributes", attributesJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Call<ResponseBody> call = apiService.registerAttributes(plotline.getApiKey(),
                plotline.getDefaultAttributes().getDeviceId(),
                plotline.getDefaultAttributes().getUserId(),
                plotline.getLocale(),
                plotline.getDefaultAttributes().getSdkVersion(),
                plotline.getDefaultAttributes().getPlatform(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                attributesData.toString());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Records one answer to a study question, with answer and isCompleted stored as given. A null
     * for either one drops that key from the body, because JSONObject.put with a null value
     * removes the mapping.
     */
    public static void saveResponse(String studyId, String questionId, JSONArray answer, Boolean isCompleted) {
        final ApiService apiService = ApiClient.getShortTimeoutRetrofit().create(ApiService.class);
        Plotline plotline = Plotline.getInstance();
        JSONObject data = new JSONObject();
        try {
            data.put("studyId", studyId);
            data.put("questionId", questionId);
            data.put("answer", answer);
            data.put("isCompleted", isCompleted);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Call<ResponseBody> call = apiService.saveResponse(plotline.getApiKey(),
                plotline.getDefaultAttributes().getDeviceId(),
                plotline.getDefaultAttributes().getUserId(),
                plotline.getLocale(),
                plotline.getDefaultAttributes().getSdkVersion(),
                plotline.getDefaultAttributes().getPlatform(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                data.toString());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Starts the screenshot upload by asking for an upload URL for clientPageId with the operation
     * putObject. It is the only request that also sends the test-user token header.
     * ImageUploadCallback then PUTs the local file at imgFileUrl to the returned URL, and callback
     * receives the reply's data object only after UploadCompleteCallback sees that PUT succeed.
     */
    public static void uploadScreenshot(String clientPageId, String imgFileUrl, final JsonCallback callback){
        final ApiService apiService = ApiClient.getLongTimeoutRetrofit().create(ApiService.class);
        Plotline plotline = Plotline.getInstance();
        JSONObject data = new JSONObject();
        try {
            data.put("clientPageId", clientPageId);
            data.put("operation", "putObject");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Call<ResponseBody> urlResponse = apiService.getUploadUrl(
                plotline.getApiKey(),
                plotline.getDefaultAttributes().getDeviceId(),
                plotline.getDefaultAttributes().getUserId(),
                plotline.getLocale(),
                plotline.getDefaultAttributes().getSdkVersion(),
                plotline.getDefaultAttributes().getPlatform(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                plotline.getTestUserToken(),
                data.toString());

        urlResponse.enqueue(new ImageUploadCallback(imgFileUrl, callback));
    }

    /**
     * Registers a page layout: the image reference, height, width, element array and orientation
     * go out as one JSON body over the long-timeout client. A null pageElements or pageOrientation
     * drops that key.
     */
    public static void registerPage(String imgPath, String clientPageId,
                                    int pageHeight, int pageWidth,
                                    JSONArray pageElements, String pageOrientation){
        final ApiService apiService = ApiClient.getLongTimeoutRetrofit().create(ApiService.class);
        final Plotline plotline = Plotline.getInstance();
        JSONObject data = new JSONObject();
        try {
            data.put("clientPageId", clientPageId);
            data.put("pageImage", imgPath);
            data.put("pageHeight", pageHeight);
            data.put("pageWidth", pageWidth);
            data.put("pageElements", pageElements);
            data.put("pageOrientation", pageOrientation);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = apiService.registerPage(plotline.getApiKey(),
                plotline.getDefaultAttributes().getDeviceId(),
                plotline.getDefaultAttributes().getUserId(),
                plotline.getLocale(),
                plotline.getDefaultAttributes().getSdkVersion(),
                plotline.getDefaultAttributes().getPlatform(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                data.toString());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A failure is only written to the debug log; a non-2xx status goes unreported.
                Log.d("Plotline", "Error in Page Register" + t.toString());
            }
        });
    }

    /**
     * Sends the eligible flow and study ids for the trigger event to the server to check for eligibility
     */
    public static void triggerCampaign(List<String> eligibleFlowIds,
                                       List<String> eligibleStudyIds,
                                       String triggerEvent,
                                       JSONObject eventProperties,
                                       final JsonCallback callback) {
        // Both id lists must be non-null, because iterating a null list throws a
        // NullPointerException that the JSONException handler does not catch.
        final ApiService apiService = ApiClient.getShortTimeoutRetrofit().create(ApiService.class);
        Plotline plotline = Plotline.getInstance();
        JSONObject data = new JSONObject();
        JSONArray flowIds = new JSONArray(), studyIds = new JSONArray();
        try {
            for(String id : eligibleFlowIds)
                flowIds.put(id);
            for(String id : eligibleStudyIds)
                studyIds.put(id);
            data.put("flowIds", flowIds);
            data.put("studyIds", studyIds);
            data.put("triggerEvent", triggerEvent);
            // properties is always present: a missing map is sent as an empty object. For example,
            // flow ids ["f1"], no study ids, trigger "open" and null properties give
            // {"flowIds":["f1"],"studyIds":[],"triggerEvent":"open","properties":{}}.
            if(eventProperties != null)
                data.put("properties", eventProperties);
            else
                data.put("properties", new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Call<ResponseBody> call = apiService.triggerCampaign(
                plotline.getApiKey(),
                plotline.getDefaultAttributes().getDeviceId(),
                plotline.getDefaultAttributes().getUserId(),
                plotline.getLocale(),
                plotline.getDefaultAttributes().getSdkVersion(),
                plotline.getDefaultAttributes().getPlatform(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                data.toString());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A non-2xx reply returns silently here, unlike fetchInitConfig, which logs
                    // the error body.
                    if (response.body() == null)
                        return;
                    String text = response.body().string();
                    JSONObject jsonObject = new JSONObject(text);
                    callback.onJsonReceived(jsonObject);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }

            // Network failures are dropped without logging, so the callback is simply never
            // invoked.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Records one action taken at a flow step, sending action as a string. A null isCompleted is
     * left out of the body.
     */
    public static void saveFlowAction(String flowId, String stepId, String actionType, String action, Boolean isCompleted) {
        final ApiService apiService = ApiClient.getShortTimeoutRetrofit().create(ApiService.class);
        Plotline plotline = Plotline.getInstance();
        JSONObject data = new JSONObject();
        try {
            data.put("flowId", flowId);
            data.put("stepId", stepId);
            data.put("actionType", actionType);
            data.put("action", action);
            data.put("isCompleted", isCompleted);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Call<ResponseBody> call = apiService.saveFlowAction(plotline.getApiKey(),
                plotline.getDefaultAttributes().getDeviceId(),
                plotline.getDefaultAttributes().getUserId(),
                plotline.getLocale(),
                plotline.getDefaultAttributes().getSdkVersion(),
                plotline.getDefaultAttributes().getPlatform(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                data.toString());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Sends a whole batch of event records in one request under eventsData; the array's contents
     * come from the caller and pass through as they are.
     */
    public static void trackEvents(JSONArray eventDataList){
        final ApiService apiService = ApiClient.getShortTimeoutRetrofit().create(ApiService.class);
        Plotline plotline = Plotline.getInstance();
        JSONObject data = new JSONObject();
        try {
            data.put("eventsData", eventDataList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Call<ResponseBody> call = apiService.trackEvents(plotline.getApiKey(),
                plotline.getDefaultAttributes().getDeviceId(),
                plotline.getDefaultAttributes().getUserId(),
                plotline.getLocale(),
                plotline.getDefaultAttributes().getSdkVersion(),
                plotline.getDefaultAttributes().getPlatform(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                data.toString());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Sends the caller's JSON object verbatim as the body. data must be non-null, since its
     * toString is called directly.
     */
    public static void identifyUser(JSONObject data) {
        final ApiService apiService = ApiClient.getShortTimeoutRetrofit().create(ApiService.class);
        Plotline plotline = Plotline.getInstance();

        Call<ResponseBody> call = apiService.identifyUser(plotline.getApiKey(),
                plotline.getDefaultAttributes().getDeviceId(),
                plotline.getDefaultAttributes().getUserId(),
                plotline.getLocale(),
                plotline.getDefaultAttributes().getSdkVersion(),
                plotline.getDefaultAttributes().getPlatform(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                data.toString());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }
}
