/*
 * Declares the SDK's HTTP endpoints for Retrofit, which ApiClient turns into call objects. Ten
 * methods POST under /sdk/ and share eight header parameters in the same order, so ApiRequests
 * passes the same Plotline values to each: api key, device id, user id as ref-id, locale, SDK
 * version, platform, app version and the test-user flag. Nine of them also take the body as an
 * already serialized JSON string. Every path begins with a slash, so Retrofit resolves it against
 * the host of the base URL and drops any path the base URL has. uploadFile alone is a PUT to an
 * absolute URL.
 */
package so.plotline.insights.Network;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public interface ApiService {
    @POST("/sdk/init")
    Call<ResponseBody> initSdk(@Header("api-key") String apiKey,
                               @Header("device-id") String deviceId,
                               @Header("ref-id") String userId,
                               @Header("locale") String locale,
                               @Header("sdk") String sdkVersion,
                               @Header("platform") String platform,
                               @Header("app-version") String appVersion,
                               @Header("test-user") String isTestRequest);

    /**
     * The static Content-Type replaces the text/plain type that the scalars converter gives a
     * String body, so the already serialized JSON text is labeled as JSON. Every POST below that
     * takes a body repeats this same pairing.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/sdk/event/register")
    Call<ResponseBody> registerEvent(@Header("api-key") String apiKey,
                                     @Header("device-id") String deviceId,
                                     @Header("ref-id") String userId,
                                     @Header("locale") String locale,
                                     @Header("sdk") String sdkVersion,
                                     @Header("platform") String platform,
                                     @Header("app-version") String appVersion,
                                     @Header("test-user") String isTestRequest,
                                     @Body String bodyData);

    @Headers({"Content-Type: application/json"})
    @POST("/sdk/attribute/register")
    Call<ResponseBody> registerAttributes(@Header("api-key") String apiKey,
                                        @Header("device-id") String deviceId,
                                        @Header("ref-id") String userId,
                                        @Header("locale") String locale,
                                        @Header("sdk") String sdkVersion,
                                        @Header("platform") String platform,
                                        @Header("app-version") String appVersion,
                                        @Header("test-user") String isTestRequest,
                                        @Body String bodyData);

    @Headers({"Content-Type: application/json"})
    @POST("/sdk/save-response")
    Call<ResponseBody> saveResponse(@Header("api-key") String apiKey,
                                    @Header("device-id") String deviceId,
                                    @Header("ref-id") String userId,
                                    @Header("locale") String locale,
                                    @Header("sdk") String sdkVersion,
                                    @Header("platform") String platform,
                                    @Header("app-version") String appVersion,
                                    @Header("test-user") String isTestRequest,
                                    @Body String bodyData);

    /**
     * Adds test-user-token, the only header not shared with the other requests. The reply's data
     * object holds the url that uploadFile then targets.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/sdk/page/get-upload-url")
    Call<ResponseBody> getUploadUrl(
            @Header("api-key") String apiKey,
            @Header("device-id") String deviceId,
            @Header("ref-id") String userId,
            @Header("locale") String locale,
            @Header("sdk") String sdkVersion,
            @Header("platform") String platform,
            @Header("app-version") String appVersion,
            @Header("test-user") String isTestRequest,
            @Header("test-user-token") String testUserToken,
            @Body String bodyData);

    @Headers({"Content-Type: application/json"})
    @POST("/sdk/page/register")
    Call<ResponseBody> registerPage(@Header("api-key") String apiKey,
                                    @Header("device-id") String deviceId,
                                    @Header("ref-id") String userId,
                                    @Header("locale") String locale,
                                    @Header("sdk") String sdkVersion,
                                    @Header("platform") String platform,
                                    @Header("app-version") String appVersion,
                                    @Header("test-user") String isTestRequest,
                                    @Body String bodyData);

    /**
     * Its reply is the only one besides init's that gets parsed, as a JSON object handed to the
     * caller of triggerCampaign.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/sdk/campaign/trigger")
    Call<ResponseBody> triggerCampaign(@Header("api-key") String apiKey,
                                       @Header("device-id") String deviceId,
                                       @Header("ref-id") String userId,
                                       @Header("locale") String locale,
                                       @Header("sdk") String sdkVersion,
                                       @Header("platform") String platform,
                                       @Header("app-version") String appVersion,
                                       @Header("test-user") String isTestRequest,
                                       @Body String bodyData);

    @Headers({"Content-Type: application/json"})
    @POST("/sdk/flow/save-action")
    Call<ResponseBody> saveFlowAction(@Header("api-key") String apiKey,
                                      @Header("device-id") String deviceId,
                                      @Header("ref-id") String userId,
                                      @Header("locale") String locale,
                                      @Header("sdk") String sdkVersion,
                                      @Header("platform") String platform,
                                      @Header("app-version") String appVersion,
                                      @Header("test-user") String isTestRequest,
                                      @Body String bodyData);

    @Headers({"Content-Type: application/json"})
    @POST("/sdk/event/track")
    Call<ResponseBody> trackEvents(@Header("api-key") String apiKey,
                                     @Header("device-id") String deviceId,
                                     @Header("ref-id") String userId,
                                     @Header("locale") String locale,
                                     @Header("sdk") String sdkVersion,
                                     @Header("platform") String platform,
                                     @Header("app-version") String appVersion,
                                     @Header("test-user") String isTestRequest,
                                     @Body String bodyData);

    @Headers({"Content-Type: application/json"})
    @POST("/sdk/user/identify")
    Call<ResponseBody> identifyUser(@Header("api-key") String apiKey,
                                    @Header("device-id") String deviceId,
                                    @Header("ref-id") String userId,
                                    @Header("locale") String locale,
                                    @Header("sdk") String sdkVersion,
                                    @Header("platform") String platform,
                                    @Header("app-version") String appVersion,
                                    @Header("test-user") String isTestRequest,
                                    @Body String bodyData);

    @PUT
    Call<ResponseBody> uploadFile(@Url String url,
                                  @Body RequestBody requestBody);
}
