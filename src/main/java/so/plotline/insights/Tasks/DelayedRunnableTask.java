/*
 * Waits delaySeconds on the AsyncTask background thread, then posts the callback, if one was
 * given, to the main looper.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

public class DelayedRunnableTask extends AsyncTask<Void, Void, Void> {
    public Integer delaySeconds;
    public Runnable callback;

    @Override
    public Void doInBackground(Void... params) {
        try {
            // Seconds are converted to milliseconds, so 3 sleeps 3000 ms. A null delay throws on
            // unboxing.
            Thread.sleep(delaySeconds * 1000);
        } catch (InterruptedException e) {
            // An interrupted sleep still reaches onPostExecute, so the callback runs early instead
            // of being dropped.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (callback != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            // onPostExecute already runs on the main thread. Posting defers the callback to a
            // later turn of the main loop.
            handler.post(callback);
        }
    }

    public DelayedRunnableTask(Runnable userCallback, Integer delay) {
        this.callback = userCallback;
        this.delaySeconds = delay;
    }
}
