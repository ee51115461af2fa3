package so.plotline.insights.Network;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Tasks.DeleteFileTask;

/**
 * The final step of the screenshot upload. The local file is deleted whatever the outcome, and the
 * upload-URL data reaches the original callback only on a successful response.
 */
public class UploadCompleteCallback implements Callback<ResponseBody> {
    public final JSONObject json;
    public final ImageUploadCallback imageUploadCallback;

    public UploadCompleteCallback(ImageUploadCallback imgUploadCallback, JSONObject data) {
        imageUploadCallback = imgUploadCallback;
        json = data;
    }

    /**
     * onResponse runs for any HTTP status; a rejected PUT passes nothing on.
     */
    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // Once the file is uploaded, delete file from internal storage
        (new DeleteFileTask(imageUploadCallback.filePath)).execute();
        // Send the callback with json value once the PUT was accepted
        if (response.isSuccessful()) {
            imageUploadCallback.callback.onJsonReceived(json);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // We won't send the page in this case to server
        (new DeleteFileTask(imageUploadCallback.filePath)).execute();
        ApiRequests.logError("Screenshot Image Upload", t.toString());
    }

}
