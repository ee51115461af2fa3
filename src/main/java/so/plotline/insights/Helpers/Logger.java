package so.plotline.insights.Helpers;

import android.util.Log;

import so.plotline.insights.Plotline;

public class Logger {
    // Logs to console if debug mode is set
    public static void log(String msg) {
        // The timestamp prefix lets log lines be ordered even when logcat timestamps are trimmed;
        // nothing is built when debug is off.
        if (Plotline.getInstance().getShouldEnableDebug()) {
            Log.d("Plotline", System.currentTimeMillis() + ", " + msg);
        }
    }
}
