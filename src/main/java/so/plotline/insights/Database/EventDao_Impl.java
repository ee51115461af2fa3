/*
 * Maps Event objects to rows of the events table and back. insert and updateUsage write, while
 * findByName and findByNames read, both turning rows into Events through readEvent. Every method
 * first checks that the caller is not inside a suspending transaction. Writes begin their own
 * transaction. When called from inside an outer transaction such as EventSaveTask's
 * runInTransaction, that transaction nests and commits or rolls back with the outer one.
 */
package so.plotline.insights.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for the `events` table. Every query runs on __db, and each write runs in its own
 * transaction.
 */
public final class EventDao_Impl implements EventDao {
  /**
   * The database that every statement and transaction in this DAO runs on.
   */
  public final RoomDatabase __db;

  /**
   * Compiles the INSERT once and binds each Event in turn, so one call can write many rows.
   */
  public final EntityInsertionAdapter __insertionAdapterOfEvent;

  /**
   * Compiles the UPDATE once and lends it out. Each acquire must be matched by a release, which
   * updateUsage does in its finally block.
   */
  public final SharedSQLiteStatement __preparedStmtOfUpdateUsage;

  public EventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEvent = new EntityInsertionAdapter<Event>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw. The enclosing transaction is then never
        // marked successful and rolls back.
        return "INSERT OR ABORT INTO `events`(`eventName`,`count`,`first_used`,`last_used`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Event value) {
        // Placeholders are 1-based and follow the column list: name, count, first_used, last_used.
        // A null field is bound as SQL NULL.
        if (value.eventName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.eventName);
        }
        if (value.count == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.count);
        }
        if (value.firstUsed == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.firstUsed);
        }
        if (value.lastUsed == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.lastUsed);
        }
      }
    };
    this.__preparedStmtOfUpdateUsage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE events SET count = ?, last_used = ? WHERE eventName = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(Event... events) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All given events share one transaction, so if any insert throws, none of them is kept.
      __insertionAdapterOfEvent.insert(events);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateUsage(String eventName, Integer count, Long lastUpdated) {
    __db.assertNotSuspendingTransaction();
    // The statement is shared. The finally block releases it even when the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUsage.acquire();
    // Binding follows the SQL: count, then last_used, then the name in WHERE.
    if (count == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindLong(1, count);
    }
    if (lastUpdated == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindLong(2, lastUpdated);
    }
    // A null name binds NULL, and "eventName = NULL" is never true in SQL. The update then changes
    // no row and raises no error. The same holds for any name with no row.
    if (eventName == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindString(3, eventName);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateUsage.release(_stmt);
    }
  }

  @Override
  public Event findByName(String eventName) {
    // LIMIT 1 returns at most one row even if several rows share the name. A null name matches
    // nothing and yields null.
    final String _sql = "SELECT * FROM events where eventName = ? LIMIT 1";
    // Taken from Room's query pool and returned by release() in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (eventName == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, eventName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final Event _result;
      // No row gives null. EventSaveTask treats that as an unseen name and inserts it.
      if(_cursor.moveToFirst()) {
        _result = readEvent(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Event> findByNames(List<String> eventNameValues) {
    // Builds one placeholder per name. For example, three names give "... eventName IN (?,?,?)",
    // bound at indexes 1 to 3. A null list throws NullPointerException at size().
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM events where eventName IN (");
    final int _inputSize = eventNameValues.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize);
    int _argIndex = 1;
    // A name listed twice still takes two placeholders, but its row comes back once, since IN
    // matches per row.
    for (String _item : eventNameValues) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // There is no ORDER BY, so results follow SQLite's row order, not the order of the input
      // list.
      final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(readEvent(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reads the row under the cursor; a NULL column stays null in the Event.
   */
  public static Event readEvent(Cursor _cursor) {
    // Columns are looked up by name, so the column order of SELECT * does not matter. A missing
    // column throws IllegalArgumentException.
    final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
    final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
    final int _cursorIndexOfFirstUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "first_used");
    final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "last_used");
    final Event _item = new Event();
    _item.eventName = _cursor.getString(_cursorIndexOfEventName);
    // The isNull checks are needed because getInt and getLong read NULL as 0, which would hide a
    // missing value.
    _item.count = _cursor.isNull(_cursorIndexOfCount) ? null : _cursor.getInt(_cursorIndexOfCount);
    _item.firstUsed = _cursor.isNull(_cursorIndexOfFirstUsed) ? null : _cursor.getLong(_cursorIndexOfFirstUsed);
    _item.lastUsed = _cursor.isNull(_cursorIndexOfLastUsed) ? null : _cursor.getLong(_cursorIndexOfLastUsed);
    return _item;
  }
}
