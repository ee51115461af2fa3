package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.Set;

import so.plotline.insights.Plotline;

/**
 * Counts one use of each event name: a new name gets a row with count 1, a known one has its count
 * raised and its last use set. Nothing is saved when the SDK has no database.
 */
public class EventSaveTask extends AsyncTask<Void, Void, Void> {
    /**
     * Because this is a Set, each name is counted at most once per task.
     */
    public final Set<String> eventNames;

    public EventSaveTask(Set<String> eventNames) {
        this.eventNames = eventNames;
    }

    @Override
    public Void doInBackground(Void... voids) {
        final UserDatabase db = Plotline.getInstance().getDb();
        if (db == null) {
            return null;
        }
        // One transaction per task, so two tasks counting the same name never both insert it.
        db.runInTransaction(() -> {
            EventDao eventDao = db.getEventDao();
            // One timestamp for the whole task, so every name in it gets the same first or last
            // use time.
            long now = System.currentTimeMillis();
            for (String eventName : eventNames) {
                Event event = eventDao.findByName(eventName);
                if (event == null) {
                    event = new Event();
                    event.eventName = eventName;
                    event.count = 1;
                    event.firstUsed = now;
                    event.lastUsed = now;
                    eventDao.insert(event);
                } else {
                    // Read and write happen in the same transaction. For example, a row with count
                    // 4 becomes 5, gets last_used now and keeps its first_used.
                    eventDao.updateUsage(eventName, event.count + 1, now);
                }
            }
        });
        return null;
    }
}
