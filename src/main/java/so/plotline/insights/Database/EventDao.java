/*
 * Room access to the events table: insert, a usage update by name, and lookups of one name or a
 * list of names. updateUsage leaves first_used untouched, so only insert sets it.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface EventDao {
    @Insert
    void insert(Event... events);

    @Query("UPDATE events SET count = :count, last_used = :lastUpdated WHERE eventName = :eventName")
    void updateUsage(String eventName, Integer count, Long lastUpdated);

    @Query("SELECT * FROM events where eventName = :eventName LIMIT 1")
    Event findByName(String eventName);

    @Query("SELECT * FROM events where eventName IN (:eventNameValues)")
    List<Event> findByNames(List<String> eventNameValues);
}
