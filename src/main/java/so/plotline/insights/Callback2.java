package so.plotline.insights;

import android.content.Context;
import android.os.AsyncTask;

import so.plotline.insights.Tasks.InitTask;

/**
 * Callback2 starts the task that initialises the SDK.
 */
public class Callback2 {

    /**
     *
     * Action to run once an operation has completed.
     *
     */
    public interface Action {

        /**
         * Method is executed after an operation is completed.
         *
         */
        void onComplete();
    }

    /**
     * Starts task to initialise app.
     *
     * @param context an interface to global information about an application environment.
     * @param access_token Plotline token associated with an app.
     * @param idcode unique identifier for each user.
     *
     */
    static public void start(Context context, String access_token, String idcode) {
        // Runs on the thread pool, so init neither blocks the caller nor waits behind tasks on the
        // default serial AsyncTask executor.
        new InitTask(context, access_token, idcode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
