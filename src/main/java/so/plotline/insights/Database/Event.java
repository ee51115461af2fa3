/*
 * Room entity for the "events" table: one row per event name, keyed by that name, holding a use
 * count and first and last use timestamps.
 */
package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "events")
public class Event {
    @PrimaryKey @NonNull
    public String eventName;

    @ColumnInfo(name = "count")
    public Integer count;

    @ColumnInfo(name = "first_used")
    public Long firstUsed;

    @ColumnInfo(name = "last_used")
    public Long lastUsed;
}
