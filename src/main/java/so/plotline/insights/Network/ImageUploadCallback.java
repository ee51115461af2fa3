/*
 * Handles the reply that carries the upload URL, the middle step of the screenshot upload started
 * by ApiRequests.uploadScreenshot. It takes url from the reply's data object, PUTs the local file
 * at filePath there over the long-timeout client, and passes itself and that data object to
 * UploadCompleteCallback, which reads filePath and callback from this instance. A non-2xx reply,
 * unexpected JSON or a failed request instead runs a DeleteFileTask on filePath and ends the chain
 * without calling callback.
 */
package so.plotline.insights.Network;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Tasks.DeleteFileTask;

public class ImageUploadCallback implements Callback<ResponseBody> {
    public final String filePath;
    public final JsonCallback callback;

    public ImageUploadCallback(String imgFile, JsonCallback jsonCallback){
        filePath = imgFile;
        callback = jsonCallback;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // An error status gives a null body. In that case the file is deleted, as in onFailure.
        if (response.body() == null) {
            (new DeleteFileTask(filePath)).execute();
            return;
        }
        try {
            JSONObject json = new JSONObject(response.body().string());
            // getJSONObject and getString throw JSONException when data or url is absent, which
            // leads to the DeleteFileTask in the catch below.
            JSONObject data = json.getJSONObject("data");
            final ApiService apiService = ApiClient.getLongTimeoutRetrofit().create(ApiService.class);
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), new File(filePath));
            Call<ResponseBody> uploadCall =  apiService.uploadFile(data.getString("url"), requestBody);
            uploadCall.enqueue(new UploadCompleteCallback(this, data));
        } catch (JSONException e) {
            e.printStackTrace();
            (new DeleteFileTask(filePath)).execute();
        } catch (IOException e) {
            e.printStackTrace();
            (new DeleteFileTask(filePath)).execute();
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        (new DeleteFileTask(filePath)).execute();
    }
}
