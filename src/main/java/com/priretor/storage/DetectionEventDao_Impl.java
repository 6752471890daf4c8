/*
 * Implements DetectionEventDao over a Room database for the detection_events table. It inserts
 * DetectionEvent rows, deletes by age or by id, reads the newest rows or only SUSPICIOUS and
 * CRITICAL ones, counts rows, and exposes the newest rows as a Kotlin Flow. Each write runs in a
 * transaction that commits only if setTransactionSuccessful runs before endTransaction. The two
 * delete statements are prepared once and reused. Each blocking read releases its query in a
 * finally block. getRecentFlow keeps its query alive for the life of the Flow. The three readers
 * map rows identically, so a column change must be repeated in each.
 */
package com.priretor.storage;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.priretor.models.DetectionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.sqlite.db.SupportSQLiteStatement;

import kotlinx.coroutines.flow.Flow;
import androidx.room.CoroutinesRoom;

public final class DetectionEventDao_Impl implements DetectionEventDao {
  private final RoomDatabase __db;

  /**
   * Holds the insert SQL and the binding of a DetectionEvent onto its 9 placeholders.
   */
  private final EntityInsertionAdapter<DetectionEvent> __insertionAdapterOfDetectionEvent;

  /**
   * Reusable age-based delete statement, acquired and released by deleteBefore.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteBefore;

  /**
   * Reusable delete-by-id statement, acquired and released by deleteById.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public DetectionEventDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDetectionEvent = new EntityInsertionAdapter<DetectionEvent>(__db) {
      @Override
      public String createQuery() {
        // A zero id is stored as NULL through nullif, leaving the id for the table to assign.
        // Under OR ABORT, a constraint violation makes the insert throw.
        return "INSERT OR ABORT INTO `detection_events` (`id`,`timestampMs`,`threatLevel`,`confidence`,`anomalyTypes`,`description`,`cellKey`,`jitterMeanMs`,`jitterStdDev`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final DetectionEvent entity) {
        // Placeholder indexes are 1-based and follow the column list in createQuery; keep the two
        // in step.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getTimestampMs());
        statement.bindString(3, entity.getThreatLevel());
        // The int confidence is widened to long for binding; readers narrow it back with getInt.
        statement.bindLong(4, entity.getConfidence());
        statement.bindString(5, entity.getAnomalyTypes());
        statement.bindString(6, entity.getDescription());
        // cellKey is nullable and binds SQL NULL; threatLevel, anomalyTypes and description are
        // bound as strings without a null check.
        if (entity.getCellKey() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getCellKey());
        }
        // The jitter values are boxed Double, so a null must become SQL NULL before bindDouble
        // would unbox it.
        if (entity.getJitterMeanMs() == null) {
          statement.bindNull(8);
        } else {
          statement.bindDouble(8, entity.getJitterMeanMs());
        }
        if (entity.getJitterStdDev() == null) {
          statement.bindNull(9);
        } else {
          statement.bindDouble(9, entity.getJitterStdDev());
        }
      }
    };
    this.__preparedStmtOfDeleteBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Strict comparison: rows stamped exactly at the cutoff are kept.
        final String _query = "DELETE FROM detection_events WHERE timestampMs < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // An id with no matching row deletes nothing and does not throw.
        final String _query = "DELETE FROM detection_events WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final DetectionEvent event) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDetectionEvent.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBefore(final long cutoffMs) {
    __db.assertNotSuspendingTransaction();
    // Bound before the transaction starts; the outer finally returns the statement even if the
    // delete throws.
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
  public void deleteById(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    // Same acquire, bind, transact, release order as deleteBefore, with the row id as the only
    // argument.
    _stmt.bindLong(1, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public List<DetectionEvent> getRecent(final int limit) {
    // Newest first, at most limit rows; a negative limit removes the bound in SQLite.
    final String _sql = "SELECT * FROM detection_events ORDER BY timestampMs DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, limit);
    __db.assertNotSuspendingTransaction();
    // Cursor and query are both released in the finally below.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are located by name, so their physical order in the table does not matter; a
      // missing one throws IllegalArgumentException.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTimestampMs = CursorUtil.getColumnIndexOrThrow(_cursor, "timestampMs");
      final int _cursorIndexOfThreatLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "threatLevel");
      final int _cursorIndexOfConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "confidence");
      final int _cursorIndexOfAnomalyTypes = CursorUtil.getColumnIndexOrThrow(_cursor, "anomalyTypes");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfCellKey = CursorUtil.getColumnIndexOrThrow(_cursor, "cellKey");
      final int _cursorIndexOfJitterMeanMs = CursorUtil.getColumnIndexOrThrow(_cursor, "jitterMeanMs");
      final int _cursorIndexOfJitterStdDev = CursorUtil.getColumnIndexOrThrow(_cursor, "jitterStdDev");
      // Presized to the cursor's row count.
      final List<DetectionEvent> _result = new ArrayList<DetectionEvent>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DetectionEvent _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpTimestampMs;
        _tmpTimestampMs = _cursor.getLong(_cursorIndexOfTimestampMs);
        final String _tmpThreatLevel;
        _tmpThreatLevel = _cursor.getString(_cursorIndexOfThreatLevel);
        final int _tmpConfidence;
        _tmpConfidence = _cursor.getInt(_cursorIndexOfConfidence);
        final String _tmpAnomalyTypes;
        _tmpAnomalyTypes = _cursor.getString(_cursorIndexOfAnomalyTypes);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final String _tmpCellKey;
        // cellKey may be NULL, as insert allows, and reads back as Java null.
        if (_cursor.isNull(_cursorIndexOfCellKey)) {
          _tmpCellKey = null;
        } else {
          _tmpCellKey = _cursor.getString(_cursorIndexOfCellKey);
        }
        // Nullable numeric columns come back as boxed Double, or null when the stored value is
        // NULL.
        final Double _tmpJitterMeanMs;
        if (_cursor.isNull(_cursorIndexOfJitterMeanMs)) {
          _tmpJitterMeanMs = null;
        } else {
          _tmpJitterMeanMs = _cursor.getDouble(_cursorIndexOfJitterMeanMs);
        }
        final Double _tmpJitterStdDev;
        if (_cursor.isNull(_cursorIndexOfJitterStdDev)) {
          _tmpJitterStdDev = null;
        } else {
          _tmpJitterStdDev = _cursor.getDouble(_cursorIndexOfJitterStdDev);
        }
        // Argument order matches the insert column list.
        _item = new DetectionEvent(_tmpId,_tmpTimestampMs,_tmpThreatLevel,_tmpConfidence,_tmpAnomalyTypes,_tmpDescription,_tmpCellKey,_tmpJitterMeanMs,_tmpJitterStdDev);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DetectionEvent> getThreats(final int limit) {
    // Returns only rows whose threatLevel is exactly one of the two listed strings, newest first,
    // at most limit of them. Any other level is left out.
    final String _sql = "SELECT * FROM detection_events WHERE threatLevel IN ('SUSPICIOUS','CRITICAL') ORDER BY timestampMs DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, limit);
    __db.assertNotSuspendingTransaction();
    // Same cursor lifecycle and row mapping as getRecent; only the WHERE clause differs.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTimestampMs = CursorUtil.getColumnIndexOrThrow(_cursor, "timestampMs");
      final int _cursorIndexOfThreatLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "threatLevel");
      final int _cursorIndexOfConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "confidence");
      final int _cursorIndexOfAnomalyTypes = CursorUtil.getColumnIndexOrThrow(_cursor, "anomalyTypes");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfCellKey = CursorUtil.getColumnIndexOrThrow(_cursor, "cellKey");
      final int _cursorIndexOfJitterMeanMs = CursorUtil.getColumnIndexOrThrow(_cursor, "jitterMeanMs");
      final int _cursorIndexOfJitterStdDev = CursorUtil.getColumnIndexOrThrow(_cursor, "jitterStdDev");
      final List<DetectionEvent> _result = new ArrayList<DetectionEvent>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DetectionEvent _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpTimestampMs;
        _tmpTimestampMs = _cursor.getLong(_cursorIndexOfTimestampMs);
        final String _tmpThreatLevel;
        _tmpThreatLevel = _cursor.getString(_cursorIndexOfThreatLevel);
        final int _tmpConfidence;
        _tmpConfidence = _cursor.getInt(_cursorIndexOfConfidence);
        final String _tmpAnomalyTypes;
        _tmpAnomalyTypes = _cursor.getString(_cursorIndexOfAnomalyTypes);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final String _tmpCellKey;
        if (_cursor.isNull(_cursorIndexOfCellKey)) {
          _tmpCellKey = null;
        } else {
          _tmpCellKey = _cursor.getString(_cursorIndexOfCellKey);
        }
        final Double _tmpJitterMeanMs;
        if (_cursor.isNull(_cursorIndexOfJitterMeanMs)) {
          _tmpJitterMeanMs = null;
        } else {
          _tmpJitterMeanMs = _cursor.getDouble(_cursorIndexOfJitterMeanMs);
        }
        final Double _tmpJitterStdDev;
        if (_cursor.isNull(_cursorIndexOfJitterStdDev)) {
          _tmpJitterStdDev = null;
        } else {
          _tmpJitterStdDev = _cursor.getDouble(_cursorIndexOfJitterStdDev);
        }
        _item = new DetectionEvent(_tmpId,_tmpTimestampMs,_tmpThreatLevel,_tmpConfidence,_tmpAnomalyTypes,_tmpDescription,_tmpCellKey,_tmpJitterMeanMs,_tmpJitterStdDev);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countAll() {
    final String _sql = "SELECT COUNT(*) FROM detection_events";
    // No placeholders, so nothing is bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields a single row; the 0 fallback covers a cursor with no row.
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
  public Flow<List<DetectionEvent>> getRecentFlow(final int limit) {
    // Same query as getRecent, but the results are delivered as a stream rather than once.
    final String _sql = "SELECT * FROM detection_events ORDER BY timestampMs DESC LIMIT ?";
    // The query is bound once here, and every emission of the Flow reuses this same bound
    // statement.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, limit);
    // createFlow reruns the callable and emits a fresh list whenever Room reports a change to
    // detection_events. The false argument means the query does not run inside a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"detection_events"}, new Callable<List<DetectionEvent>>() {
      @Override
      public List<DetectionEvent> call() {
        // Each run opens and closes its own cursor, but the statement is left open so later runs
        // can reuse it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTimestampMs = CursorUtil.getColumnIndexOrThrow(_cursor, "timestampMs");
          final int _cursorIndexOfThreatLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "threatLevel");
          final int _cursorIndexOfConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "confidence");
          final int _cursorIndexOfAnomalyTypes = CursorUtil.getColumnIndexOrThrow(_cursor, "anomalyTypes");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCellKey = CursorUtil.getColumnIndexOrThrow(_cursor, "cellKey");
          final int _cursorIndexOfJitterMeanMs = CursorUtil.getColumnIndexOrThrow(_cursor, "jitterMeanMs");
          final int _cursorIndexOfJitterStdDev = CursorUtil.getColumnIndexOrThrow(_cursor, "jitterStdDev");
          final List<DetectionEvent> _result = new ArrayList<DetectionEvent>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DetectionEvent _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTimestampMs;
            _tmpTimestampMs = _cursor.getLong(_cursorIndexOfTimestampMs);
            final String _tmpThreatLevel;
            _tmpThreatLevel = _cursor.getString(_cursorIndexOfThreatLevel);
            final int _tmpConfidence;
            _tmpConfidence = _cursor.getInt(_cursorIndexOfConfidence);
            final String _tmpAnomalyTypes;
            _tmpAnomalyTypes = _cursor.getString(_cursorIndexOfAnomalyTypes);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpCellKey;
            if (_cursor.isNull(_cursorIndexOfCellKey)) {
              _tmpCellKey = null;
            } else {
              _tmpCellKey = _cursor.getString(_cursorIndexOfCellKey);
            }
            final Double _tmpJitterMeanMs;
            if (_cursor.isNull(_cursorIndexOfJitterMeanMs)) {
              _tmpJitterMeanMs = null;
            } else {
              _tmpJitterMeanMs = _cursor.getDouble(_cursorIndexOfJitterMeanMs);
            }
            final Double _tmpJitterStdDev;
            if (_cursor.isNull(_cursorIndexOfJitterStdDev)) {
              _tmpJitterStdDev = null;
            } else {
              _tmpJitterStdDev = _cursor.getDouble(_cursorIndexOfJitterStdDev);
            }
            _item = new DetectionEvent(_tmpId,_tmpTimestampMs,_tmpThreatLevel,_tmpConfidence,_tmpAnomalyTypes,_tmpDescription,_tmpCellKey,_tmpJitterMeanMs,_tmpJitterStdDev);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here; releasing the statement would break later emissions.
          _cursor.close();
        }
      }

      // The shared statement is released only when this callable is finalized, after which no
      // further run can use it.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns an empty list: every column maps to a long, int, String or Double, so no type
   * converters are required.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
