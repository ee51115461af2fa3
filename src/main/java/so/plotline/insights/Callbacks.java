package so.plotline.insights;

import android.content.Context;
import android.os.AsyncTask;

import so.plotline.insights.Tasks.InitTask;

/**
 * Callbacks starts the task that initialises the SDK.
 */
public class Callbacks {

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
     * @param apiKey Plotline token associated with an app.
     * @param userId unique identifier for each user.
     *
     */
    static public void start(Context context, String apiKey, String userId) {
        // Runs on the thread pool, so init neither blocks the caller nor waits behind tasks on the
        // default serial AsyncTask executor.
        new InitTask(context, apiKey, userId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
