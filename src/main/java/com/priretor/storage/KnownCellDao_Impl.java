/*
 * Room-style data access for the known_cells table, built around one RoomDatabase. upsert writes a
 * whole KnownCell through an insertion adapter inside a transaction. count, exists, get and
 * getRecent each take a pooled query, bind their arguments, run it through DBUtil.query and map
 * the cursor columns back by name into KnownCell objects. Every read releases its cursor and
 * pooled statement in a finally block, so a failure partway through still returns both.
 */
package com.priretor.storage;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import com.priretor.models.KnownCell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class KnownCellDao_Impl implements KnownCellDao {
  private final RoomDatabase __db;

  /**
   * The adapter is created once per DAO, and its SQL and bind logic are reused for every upsert.
   */
  private final EntityInsertionAdapter<KnownCell> __insertionAdapterOfKnownCell;

  public KnownCellDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfKnownCell = new EntityInsertionAdapter<KnownCell>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a row that conflicts on a unique or primary-key constraint is deleted
        // and the new row written. A repeat sighting therefore overwrites the stored values
        // instead of failing.
        return "INSERT OR REPLACE INTO `known_cells` (`cellKey`,`type`,`mcc`,`mnc`,`cellId`,`areaCode`,`firstSeenMs`,`lastSeenMs`,`seenCount`,`lat`,`lon`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final KnownCell entity) {
        // Placeholders are 1-based and follow the column list above. Reordering either side would
        // store values in the wrong columns.
        statement.bindString(1, entity.getCellKey());
        statement.bindString(2, entity.getType());
        // The int fields widen to long for bindLong, so no value is lost.
        statement.bindLong(3, entity.getMcc());
        statement.bindLong(4, entity.getMnc());
        statement.bindLong(5, entity.getCellId());
        statement.bindLong(6, entity.getAreaCode());
        statement.bindLong(7, entity.getFirstSeenMs());
        statement.bindLong(8, entity.getLastSeenMs());
        statement.bindLong(9, entity.getSeenCount());
        statement.bindDouble(10, entity.getLat());
        statement.bindDouble(11, entity.getLon());
      }
    };
  }

  @Override
  public void upsert(final KnownCell cell) {
    // Checks that the call is not made from inside a Room suspending transaction, where this
    // blocking work is not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
    // back.
    try {
      __insertionAdapterOfKnownCell.insert(cell);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int count() {
    final String _sql = "SELECT COUNT(*) FROM known_cells";
    // The second argument is the number of bind arguments, zero here. The statement comes from
    // Room's pool and must be released, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false asks for no copy of the cursor, and null means no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields one row even on an empty table. The fallback of 0 only covers a cursor
      // with no rows.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean exists(final String key) {
    // EXISTS returns a single 1 or 0, so the database stops at the first match instead of reading
    // the row.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM known_cells WHERE cellKey = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, key);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if (_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        // For example, a stored key gives 1, which becomes true; an unknown key gives 0, which
        // becomes false.
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public KnownCell get(final String key) {
    final String _sql = "SELECT * FROM known_cells WHERE cellKey = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, key);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before any row is read. A missing column
      // throws instead of reading the wrong one.
      final int _cursorIndexOfCellKey = CursorUtil.getColumnIndexOrThrow(_cursor, "cellKey");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfMcc = CursorUtil.getColumnIndexOrThrow(_cursor, "mcc");
      final int _cursorIndexOfMnc = CursorUtil.getColumnIndexOrThrow(_cursor, "mnc");
      final int _cursorIndexOfCellId = CursorUtil.getColumnIndexOrThrow(_cursor, "cellId");
      final int _cursorIndexOfAreaCode = CursorUtil.getColumnIndexOrThrow(_cursor, "areaCode");
      final int _cursorIndexOfFirstSeenMs = CursorUtil.getColumnIndexOrThrow(_cursor, "firstSeenMs");
      final int _cursorIndexOfLastSeenMs = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeenMs");
      final int _cursorIndexOfSeenCount = CursorUtil.getColumnIndexOrThrow(_cursor, "seenCount");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
      final KnownCell _result;
      // Only the first matching row is read. An unknown key leaves the cursor empty and the method
      // returns null.
      if (_cursor.moveToFirst()) {
        final String _tmpCellKey;
        _tmpCellKey = _cursor.getString(_cursorIndexOfCellKey);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final int _tmpMcc;
        _tmpMcc = _cursor.getInt(_cursorIndexOfMcc);
        final int _tmpMnc;
        _tmpMnc = _cursor.getInt(_cursorIndexOfMnc);
        final long _tmpCellId;
        _tmpCellId = _cursor.getLong(_cursorIndexOfCellId);
        final int _tmpAreaCode;
        _tmpAreaCode = _cursor.getInt(_cursorIndexOfAreaCode);
        final long _tmpFirstSeenMs;
        _tmpFirstSeenMs = _cursor.getLong(_cursorIndexOfFirstSeenMs);
        final long _tmpLastSeenMs;
        _tmpLastSeenMs = _cursor.getLong(_cursorIndexOfLastSeenMs);
        final int _tmpSeenCount;
        _tmpSeenCount = _cursor.getInt(_cursorIndexOfSeenCount);
        final double _tmpLat;
        _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        final double _tmpLon;
        _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
        // The argument order must match the KnownCell constructor, not the table's column order.
        _result = new KnownCell(_tmpCellKey,_tmpType,_tmpMcc,_tmpMnc,_tmpCellId,_tmpAreaCode,_tmpFirstSeenMs,_tmpLastSeenMs,_tmpSeenCount,_tmpLat,_tmpLon);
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
  public List<KnownCell> getRecent(final int limit) {
    // Newest sightings come first. SQLite treats a negative LIMIT as no limit, while a limit of 0
    // yields an empty list.
    final String _sql = "SELECT * FROM known_cells ORDER BY lastSeenMs DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCellKey = CursorUtil.getColumnIndexOrThrow(_cursor, "cellKey");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfMcc = CursorUtil.getColumnIndexOrThrow(_cursor, "mcc");
      final int _cursorIndexOfMnc = CursorUtil.getColumnIndexOrThrow(_cursor, "mnc");
      final int _cursorIndexOfCellId = CursorUtil.getColumnIndexOrThrow(_cursor, "cellId");
      final int _cursorIndexOfAreaCode = CursorUtil.getColumnIndexOrThrow(_cursor, "areaCode");
      final int _cursorIndexOfFirstSeenMs = CursorUtil.getColumnIndexOrThrow(_cursor, "firstSeenMs");
      final int _cursorIndexOfLastSeenMs = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeenMs");
      final int _cursorIndexOfSeenCount = CursorUtil.getColumnIndexOrThrow(_cursor, "seenCount");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
      // The list is presized from the cursor's row count, so adding rows does not resize it.
      final List<KnownCell> _result = new ArrayList<KnownCell>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits every row once and stops when
      // none are left.
      while (_cursor.moveToNext()) {
        final KnownCell _item;
        final String _tmpCellKey;
        _tmpCellKey = _cursor.getString(_cursorIndexOfCellKey);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final int _tmpMcc;
        _tmpMcc = _cursor.getInt(_cursorIndexOfMcc);
        final int _tmpMnc;
        _tmpMnc = _cursor.getInt(_cursorIndexOfMnc);
        final long _tmpCellId;
        _tmpCellId = _cursor.getLong(_cursorIndexOfCellId);
        final int _tmpAreaCode;
        _tmpAreaCode = _cursor.getInt(_cursorIndexOfAreaCode);
        final long _tmpFirstSeenMs;
        _tmpFirstSeenMs = _cursor.getLong(_cursorIndexOfFirstSeenMs);
        final long _tmpLastSeenMs;
        _tmpLastSeenMs = _cursor.getLong(_cursorIndexOfLastSeenMs);
        final int _tmpSeenCount;
        _tmpSeenCount = _cursor.getInt(_cursorIndexOfSeenCount);
        final double _tmpLat;
        _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        final double _tmpLon;
        _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
        _item = new KnownCell(_tmpCellKey,_tmpType,_tmpMcc,_tmpMnc,_tmpCellId,_tmpAreaCode,_tmpFirstSeenMs,_tmpLastSeenMs,_tmpSeenCount,_tmpLat,_tmpLon);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The list is empty because every column maps to a string, integer or double without a type
   * converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
