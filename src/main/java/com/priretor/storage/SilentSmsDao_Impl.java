/*
 * Room-style data access for the silent_sms_events table. insert adds an event inside a
 * transaction. deleteBefore runs one reusable shared DELETE statement, and getRecent, count and
 * countSince read with pooled queries. Nullable text columns are bound and read with explicit null
 * checks, so absent values are kept as NULL rather than as text.
 */
package com.priretor.storage;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.priretor.models.SilentSMSEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class SilentSmsDao_Impl implements SilentSmsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SilentSMSEvent> __insertionAdapterOfSilentSMSEvent;

  /**
   * A SharedSQLiteStatement compiles its DELETE once and hands the same statement out through
   * acquire and release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteBefore;

  public SilentSmsDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSilentSMSEvent = new EntityInsertionAdapter<SilentSMSEvent>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `silent_sms_events` (`id`,`timestampMs`,`originatingAddress`,`protocolId`,`dataCodingScheme`,`serviceCenter`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final SilentSMSEvent entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getTimestampMs());
        // Null addresses are bound as SQL NULL, and getRecent maps them back to null.
        if (entity.getOriginatingAddress() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getOriginatingAddress());
        }
        statement.bindLong(4, entity.getProtocolId());
        statement.bindLong(5, entity.getDataCodingScheme());
        if (entity.getServiceCenter() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getServiceCenter());
        }
      }
    };
    this.__preparedStmtOfDeleteBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The comparison is strict, so an event stamped exactly at the cutoff is kept.
        final String _query = "DELETE FROM silent_sms_events WHERE timestampMs < ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final SilentSMSEvent event) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSilentSMSEvent.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBefore(final long cutoffMs) {
    __db.assertNotSuspendingTransaction();
    // The statement is bound before the transaction starts. The outer finally returns it to the
    // shared slot even if the delete or the transaction fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBefore.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, cutoffMs);
    try {
      __db.beginTransaction();
      try {
        // The number of deleted rows is returned by the call but not used.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteBefore.release(_stmt);
    }
  }

  /**
   * Newest events come first. A limit of 0 gives an empty list, and a negative one removes the
   * bound.
   */
  @Override
  public List<SilentSMSEvent> getRecent(final int limit) {
    final String _sql = "SELECT * FROM silent_sms_events ORDER BY timestampMs DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTimestampMs = CursorUtil.getColumnIndexOrThrow(_cursor, "timestampMs");
      final int _cursorIndexOfOriginatingAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "originatingAddress");
      final int _cursorIndexOfProtocolId = CursorUtil.getColumnIndexOrThrow(_cursor, "protocolId");
      final int _cursorIndexOfDataCodingScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "dataCodingScheme");
      final int _cursorIndexOfServiceCenter = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceCenter");
      final List<SilentSMSEvent> _result = new ArrayList<SilentSMSEvent>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SilentSMSEvent _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpTimestampMs;
        _tmpTimestampMs = _cursor.getLong(_cursorIndexOfTimestampMs);
        final String _tmpOriginatingAddress;
        // The null check keeps SQL NULL as a Java null for the nullable text column.
        if (_cursor.isNull(_cursorIndexOfOriginatingAddress)) {
          _tmpOriginatingAddress = null;
        } else {
          _tmpOriginatingAddress = _cursor.getString(_cursorIndexOfOriginatingAddress);
        }
        final int _tmpProtocolId;
        _tmpProtocolId = _cursor.getInt(_cursorIndexOfProtocolId);
        final int _tmpDataCodingScheme;
        _tmpDataCodingScheme = _cursor.getInt(_cursorIndexOfDataCodingScheme);
        final String _tmpServiceCenter;
        if (_cursor.isNull(_cursorIndexOfServiceCenter)) {
          _tmpServiceCenter = null;
        } else {
          _tmpServiceCenter = _cursor.getString(_cursorIndexOfServiceCenter);
        }
        _item = new SilentSMSEvent(_tmpId,_tmpTimestampMs,_tmpOriginatingAddress,_tmpProtocolId,_tmpDataCodingScheme,_tmpServiceCenter);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int count() {
    final String _sql = "SELECT COUNT(*) FROM silent_sms_events";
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

  @Override
  public int countSince(final long sinceMs) {
    // The comparison is strict. With sinceMs 1000, an event at 1000 is not counted, but one at
    // 1001 is. After deleteBefore(1000), that event at 1000 is still stored.
    final String _sql = "SELECT COUNT(*) FROM silent_sms_events WHERE timestampMs > ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sinceMs);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) returns one row, so the else branch only guards against an empty cursor.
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
   * The list is empty because no column needs a type converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
