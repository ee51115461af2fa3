/*
 * Stores and reads name/value attributes in the SQLite table "attributes" through Room. Writes run
 * inside their own transaction, and an update uses one compiled statement that is shared and
 * reused. Reads bind their arguments to a pooled query, map the attributeName and attribute_value
 * columns of each row onto a new Attribute, and close the cursor and release the query in a
 * finally block. AttributeSyncTask uses getAttribute to choose between insertAttributes and
 * updateAttributeValue, and EligibilityTask uses getAttributes.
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

public final class AttributeDao_Impl implements AttributeDao {
  /**
   * Database that every statement and transaction in this class runs against.
   */
  public final RoomDatabase __db;

  /**
   * Builds and binds the INSERT statement for each Attribute passed to insertAttributes.
   */
  public final EntityInsertionAdapter __insertionAdapterOfAttribute;

  public final SharedSQLiteStatement __preparedStmtOfUpdateAttributeValue;

  public AttributeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // With OR ABORT, a row that breaks a table constraint aborts the statement and insert throws.
    this.__insertionAdapterOfAttribute = new EntityInsertionAdapter<Attribute>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `attributes`(`attributeName`,`attribute_value`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Attribute value) {
        // Placeholder 1 is the name and placeholder 2 is the value, matching the column order in
        // the query, and a null field is bound as SQL NULL.
        if (value.attributeName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.attributeName);
        }
        if (value.attributeValue == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.attributeValue);
        }
      }
    };
    // A SharedSQLiteStatement hands out one compiled statement through acquire and takes it back
    // through release, so callers must pair the two calls.
    this.__preparedStmtOfUpdateAttributeValue = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE attributes SET attribute_value = ? WHERE attributeName = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAttributes(Attribute... attributes) {
    __db.assertNotSuspendingTransaction();
    // With one transaction around the whole varargs batch, a throw on any row skips
    // setTransactionSuccessful, and endTransaction then rolls back every row of the batch.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAttribute.insert(attributes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAttributeValue(String attributeName, String value) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAttributeValue.acquire();
    // The new value binds to the first placeholder (SET) and the name to the second (WHERE), the
    // reverse of the parameter order.
    int _argIndex = 1;
    if (value == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, value);
    }
    _argIndex = 2;
    if (attributeName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, attributeName);
    }
    __db.beginTransaction();
    try {
      // When no row has this name, nothing is changed and nothing is inserted, so callers check
      // with getAttribute first.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released only after the transaction has ended, so another caller cannot
      // rebind it while it is still in use.
      __preparedStmtOfUpdateAttributeValue.release(_stmt);
    }
  }

  @Override
  public Attribute getAttribute(String attributeName) {
    // Because of LIMIT 1 and moveToFirst, this returns null when no row matches. A null name binds
    // NULL, and "= NULL" never matches in SQL, so the result is also null then.
    final String _sql = "SELECT * FROM attributes where attributeName = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (attributeName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, attributeName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // getColumnIndexOrThrow throws if the result set lacks the column, instead of returning -1.
      final int _cursorIndexOfAttributeName = CursorUtil.getColumnIndexOrThrow(_cursor, "attributeName");
      final int _cursorIndexOfAttributeValue = CursorUtil.getColumnIndexOrThrow(_cursor, "attribute_value");
      final Attribute _result;
      if(_cursor.moveToFirst()) {
        _result = new Attribute();
        _result.attributeName = _cursor.getString(_cursorIndexOfAttributeName);
        _result.attributeValue = _cursor.getString(_cursorIndexOfAttributeValue);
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
  public List<Attribute> getAttributes(List<String> attributeNameValues) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM attributes where attributeName IN (");
    final int _inputSize = attributeNameValues.size();
    // Adds one placeholder per requested name. For example ["plan","city"] gives "IN (?,?)" with
    // an argument count of 2.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds the names in list order, starting at index 1, so each placeholder gets its matching
    // entry.
    for (String _item : attributeNameValues) {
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
      final int _cursorIndexOfAttributeName = CursorUtil.getColumnIndexOrThrow(_cursor, "attributeName");
      final int _cursorIndexOfAttributeValue = CursorUtil.getColumnIndexOrThrow(_cursor, "attribute_value");
      // Rows come back in SQLite's order, not input order, and a requested name with no row is
      // simply absent from the list.
      final List<Attribute> _result = new ArrayList<Attribute>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Attribute _item_1;
        _item_1 = new Attribute();
        _item_1.attributeName = _cursor.getString(_cursorIndexOfAttributeName);
        _item_1.attributeValue = _cursor.getString(_cursorIndexOfAttributeValue);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
