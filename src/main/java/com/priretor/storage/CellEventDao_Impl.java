/*
 * Implements CellEventDao over a Room database for the cell_events table. It inserts
 * CellChangeEvent rows, deletes rows older than a cutoff, reads the newest rows and counts rows.
 * Writes run inside a transaction that commits only if setTransactionSuccessful runs before
 * endTransaction, so an exception leaves nothing written. The insert and delete statements are
 * built once in the constructor and reused. Each read acquires its own RoomSQLiteQuery and
 * releases it together with the cursor in a finally block.
 */
package com.priretor.storage;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.priretor.models.CellChangeEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class CellEventDao_Impl implements CellEventDao {
  private final RoomDatabase __db;

  /**
   * Holds the insert SQL and the binding of a CellChangeEvent onto its 14 placeholders.
   */
  private final EntityInsertionAdapter<CellChangeEvent> __insertionAdapterOfCellChangeEvent;

  /**
   * Reusable delete statement; deleteBefore acquires it and must always release it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteBefore;

  public CellEventDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCellChangeEvent = new EntityInsertionAdapter<CellChangeEvent>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores a zero id as NULL, leaving the id for the table to assign, while a
        // nonzero id is inserted as given. Under OR ABORT, a constraint violation aborts the
        // statement and the insert throws.
        return "INSERT OR ABORT INTO `cell_events` (`id`,`timestampMs`,`fromCellKey`,`toCellKey`,`toCellType`,`toMcc`,`toMnc`,`toCellId`,`toAreaCode`,`toPci`,`toRsrp`,`toRsrq`,`wasKnown`,`timeSinceLastChangeMs`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final CellChangeEvent entity) {
        // Placeholder indexes are 1-based and follow the column list above, so reordering either
        // side means changing the other.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getTimestampMs());
        // fromCellKey is the only nullable value here, so it binds SQL NULL instead of a string.
        if (entity.getFromCellKey() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getFromCellKey());
        }
        statement.bindString(4, entity.getToCellKey());
        statement.bindString(5, entity.getToCellType());
        statement.bindLong(6, entity.getToMcc());
        statement.bindLong(7, entity.getToMnc());
        statement.bindLong(8, entity.getToCellId());
        statement.bindLong(9, entity.getToAreaCode());
        statement.bindLong(10, entity.getToPci());
        statement.bindLong(11, entity.getToRsrp());
        statement.bindLong(12, entity.getToRsrq());
        // The boolean is stored as the integer 1 or 0.
        final int _tmp = entity.getWasKnown() ? 1 : 0;
        statement.bindLong(13, _tmp);
        statement.bindLong(14, entity.getTimeSinceLastChangeMs());
      }
    };
    this.__preparedStmtOfDeleteBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Strict comparison: a row whose timestampMs equals the cutoff is kept.
        final String _query = "DELETE FROM cell_events WHERE timestampMs < ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final CellChangeEvent event) {
    // Fails fast if the current thread is inside a suspending Room transaction, before any
    // transaction is opened.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCellChangeEvent.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBefore(final long cutoffMs) {
    __db.assertNotSuspendingTransaction();
    // The statement is bound before the transaction starts. The outer finally releases it even if
    // beginTransaction or the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBefore.acquire();
    _stmt.bindLong(1, cutoffMs);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteBefore.release(_stmt);
    }
  }

  @Override
  public List<CellChangeEvent> getRecent(final int limit) {
    // Newest first. Example: with limit 5 and 12 stored rows, it returns the 5 with the largest
    // timestampMs. In SQLite a negative limit removes the bound.
    final String _sql = "SELECT * FROM cell_events ORDER BY timestampMs DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, limit);
    __db.assertNotSuspendingTransaction();
    // The cursor and the pooled query are both given up in the finally below, whether the mapping
    // succeeds or throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved by name once, before the loop; a missing column throws
      // IllegalArgumentException.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTimestampMs = CursorUtil.getColumnIndexOrThrow(_cursor, "timestampMs");
      final int _cursorIndexOfFromCellKey = CursorUtil.getColumnIndexOrThrow(_cursor, "fromCellKey");
      final int _cursorIndexOfToCellKey = CursorUtil.getColumnIndexOrThrow(_cursor, "toCellKey");
      final int _cursorIndexOfToCellType = CursorUtil.getColumnIndexOrThrow(_cursor, "toCellType");
      final int _cursorIndexOfToMcc = CursorUtil.getColumnIndexOrThrow(_cursor, "toMcc");
      final int _cursorIndexOfToMnc = CursorUtil.getColumnIndexOrThrow(_cursor, "toMnc");
      final int _cursorIndexOfToCellId = CursorUtil.getColumnIndexOrThrow(_cursor, "toCellId");
      final int _cursorIndexOfToAreaCode = CursorUtil.getColumnIndexOrThrow(_cursor, "toAreaCode");
      final int _cursorIndexOfToPci = CursorUtil.getColumnIndexOrThrow(_cursor, "toPci");
      final int _cursorIndexOfToRsrp = CursorUtil.getColumnIndexOrThrow(_cursor, "toRsrp");
      final int _cursorIndexOfToRsrq = CursorUtil.getColumnIndexOrThrow(_cursor, "toRsrq");
      final int _cursorIndexOfWasKnown = CursorUtil.getColumnIndexOrThrow(_cursor, "wasKnown");
      final int _cursorIndexOfTimeSinceLastChangeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "timeSinceLastChangeMs");
      // Sized to the row count, so the list does not grow while filling.
      final List<CellChangeEvent> _result = new ArrayList<CellChangeEvent>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CellChangeEvent _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpTimestampMs;
        _tmpTimestampMs = _cursor.getLong(_cursorIndexOfTimestampMs);
        final String _tmpFromCellKey;
        // Only fromCellKey is tested for NULL, matching the single bindNull branch in insert.
        if (_cursor.isNull(_cursorIndexOfFromCellKey)) {
          _tmpFromCellKey = null;
        } else {
          _tmpFromCellKey = _cursor.getString(_cursorIndexOfFromCellKey);
        }
        final String _tmpToCellKey;
        _tmpToCellKey = _cursor.getString(_cursorIndexOfToCellKey);
        final String _tmpToCellType;
        _tmpToCellType = _cursor.getString(_cursorIndexOfToCellType);
        final int _tmpToMcc;
        _tmpToMcc = _cursor.getInt(_cursorIndexOfToMcc);
        final int _tmpToMnc;
        _tmpToMnc = _cursor.getInt(_cursorIndexOfToMnc);
        final long _tmpToCellId;
        _tmpToCellId = _cursor.getLong(_cursorIndexOfToCellId);
        final int _tmpToAreaCode;
        _tmpToAreaCode = _cursor.getInt(_cursorIndexOfToAreaCode);
        final int _tmpToPci;
        _tmpToPci = _cursor.getInt(_cursorIndexOfToPci);
        final int _tmpToRsrp;
        _tmpToRsrp = _cursor.getInt(_cursorIndexOfToRsrp);
        final int _tmpToRsrq;
        _tmpToRsrq = _cursor.getInt(_cursorIndexOfToRsrq);
        final boolean _tmpWasKnown;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfWasKnown);
        // Any nonzero stored integer reads back as true.
        _tmpWasKnown = _tmp != 0;
        final long _tmpTimeSinceLastChangeMs;
        _tmpTimeSinceLastChangeMs = _cursor.getLong(_cursorIndexOfTimeSinceLastChangeMs);
        // Arguments follow the same column order as the insert statement.
        _item = new CellChangeEvent(_tmpId,_tmpTimestampMs,_tmpFromCellKey,_tmpToCellKey,_tmpToCellType,_tmpToMcc,_tmpToMnc,_tmpToCellId,_tmpToAreaCode,_tmpToPci,_tmpToRsrp,_tmpToRsrq,_tmpWasKnown,_tmpTimeSinceLastChangeMs);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countSince(final long sinceMs) {
    // Counts rows strictly newer than sinceMs, so a row at exactly sinceMs is not counted.
    // Example: rows at 100, 200 and 300 with sinceMs 200 give 1.
    final String _sql = "SELECT COUNT(*) FROM cell_events WHERE timestampMs > ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, sinceMs);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) without grouping yields one row. The 0 branch covers only a cursor with no row.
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
  public int countAll() {
    final String _sql = "SELECT COUNT(*) FROM cell_events";
    // Zero arguments because the SQL has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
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

  /**
   * Returns an empty list: every column maps to a long, int, boolean or String, so no type
   * converters are required.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
