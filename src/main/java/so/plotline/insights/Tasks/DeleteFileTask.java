/*
 * Deletes the file at filePath on an AsyncTask background thread. A null path or a missing file
 * does nothing, and the result of delete is ignored.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.io.File;

public class DeleteFileTask extends AsyncTask<Void, Void, Void> {
    public final String filePath;

    public DeleteFileTask(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public Void doInBackground(Void... args) {
        if (filePath != null) {
            File file = new File(filePath);

            if (file.exists()) {
                file.delete();
            }
        }
        return null;
    }
}
