/*
 * Room database at schema version 1 holding the events and attributes tables, with one DAO for
 * each.
 */
package so.plotline.insights.Database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {Event.class, Attribute.class}, version = 1)
abstract public class UserDatabase extends RoomDatabase {
    abstract public EventDao getEventDao();
    abstract public AttributeDao getAttributeDao();
}
