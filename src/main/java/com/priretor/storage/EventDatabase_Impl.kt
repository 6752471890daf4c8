/*
 * Supplies the concrete EventDatabase: it builds the SQLite open helper, tells Room which tables
 * to watch for changes, and creates each DAO object on first use. The open helper's delegate owns
 * the schema lifecycle: a new file gets createAllTables then onCreate, an older file gets
 * onPreMigrate, the builder's migrations, onValidateSchema and onPostMigrate, and each open
 * finishes in onOpen, which sets up change tracking. The table definitions in createAllTables, the
 * expected TableInfo sets in onValidateSchema and the table list in createInvalidationTracker all
 * describe the same four tables and must change together.
 */
package com.priretor.storage

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class EventDatabase_Impl : EventDatabase() {
  /**
   * Each DAO is built on the first call to its getter and reused afterwards; Kotlin's default lazy
   * mode is synchronized, so threads racing on that first call still share one instance.
   */
  private val _cellEventDao: Lazy<CellEventDao> = lazy {
    CellEventDao_Impl(this)
  }

  private val _knownCellDao: Lazy<KnownCellDao> = lazy {
    KnownCellDao_Impl(this)
  }

  private val _detectionEventDao: Lazy<DetectionEventDao> = lazy {
    DetectionEventDao_Impl(this)
  }

  private val _silentSmsDao: Lazy<SilentSmsDao> = lazy {
    SilentSmsDao_Impl(this)
  }

  /**
   * RoomOpenHelper checks on every open that the identity_hash stored in room_master_table equals
   * the first hash string passed after the delegate, and throws for a file whose schema
   * fingerprint differs without a version change.
   */
  protected override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    // The 2 given to Delegate is the schema version compared with the file's stored version to
    // decide whether migrations run; it has to stay equal to version in @Database on
    // EventDatabase.
    val _openCallback: SupportSQLiteOpenHelper.Callback = RoomOpenHelper(config, object :
        RoomOpenHelper.Delegate(2) {
      // CREATE TABLE IF NOT EXISTS makes each statement a no-op when the table already exists.
      // Column names, types and NOT NULL flags here must stay in step with the TableInfo sets in
      // onValidateSchema.
      public override fun createAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `cell_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestampMs` INTEGER NOT NULL, `fromCellKey` TEXT, `toCellKey` TEXT NOT NULL, `toCellType` TEXT NOT NULL, `toMcc` INTEGER NOT NULL, `toMnc` INTEGER NOT NULL, `toCellId` INTEGER NOT NULL, `toAreaCode` INTEGER NOT NULL, `toPci` INTEGER NOT NULL, `toRsrp` INTEGER NOT NULL, `toRsrq` INTEGER NOT NULL, `wasKnown` INTEGER NOT NULL, `timeSinceLastChangeMs` INTEGER NOT NULL)")
        // known_cells is keyed by the text cellKey rather than an autoincrement id, which is what
        // makes KnownCellDao.upsert replace an existing row for the same cell.
        db.execSQL("CREATE TABLE IF NOT EXISTS `known_cells` (`cellKey` TEXT NOT NULL, `type` TEXT NOT NULL, `mcc` INTEGER NOT NULL, `mnc` INTEGER NOT NULL, `cellId` INTEGER NOT NULL, `areaCode` INTEGER NOT NULL, `firstSeenMs` INTEGER NOT NULL, `lastSeenMs` INTEGER NOT NULL, `seenCount` INTEGER NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, PRIMARY KEY(`cellKey`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS `detection_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestampMs` INTEGER NOT NULL, `threatLevel` TEXT NOT NULL, `confidence` INTEGER NOT NULL, `anomalyTypes` TEXT NOT NULL, `description` TEXT NOT NULL, `cellKey` TEXT, `jitterMeanMs` REAL, `jitterStdDev` REAL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `silent_sms_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestampMs` INTEGER NOT NULL, `originatingAddress` TEXT, `protocolId` INTEGER NOT NULL, `dataCodingScheme` INTEGER NOT NULL, `serviceCenter` TEXT)")
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // room_master_table keeps its row under id 42, and INSERT OR REPLACE overwrites that row
        // rather than adding another when this runs again.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e6eeb912f1232c4302c285789002472d')")
      }

      // Removes only the four entity tables, leaving room_master_table in place, then reports a
      // destructive migration to every registered callback.
      public override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `cell_events`")
        db.execSQL("DROP TABLE IF EXISTS `known_cells`")
        db.execSQL("DROP TABLE IF EXISTS `detection_events`")
        db.execSQL("DROP TABLE IF EXISTS `silent_sms_events`")
        // mCallbacks is copied to a local first so the null check holds for the loop, as a mutable
        // inherited field cannot be smart-cast.
        val _callbacks: List<Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: Callback in _callbacks) {
            _callback.onDestructiveMigration(db)
          }
        }
      }

      // Runs after createAllTables on a new file and only forwards the event to registered
      // callbacks.
      public override fun onCreate(db: SupportSQLiteDatabase) {
        val _callbacks: List<Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: Callback in _callbacks) {
            _callback.onCreate(db)
          }
        }
      }

      public override fun onOpen(db: SupportSQLiteDatabase) {
        // mDatabase is assigned before the tracker is initialised on this connection, and
        // callbacks run last, so they see a database whose change tracking is already in place.
        mDatabase = db
        internalInitInvalidationTracker(db)
        val _callbacks: List<Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: Callback in _callbacks) {
            _callback.onOpen(db)
          }
        }
      }

      // Trigger names are gathered first and the cursor is closed through use before any DROP
      // runs, so no schema change happens while the query over sqlite_master is open. Only names
      // with the room_fts_content_sync_ prefix are dropped; all other triggers survive the
      // migration.
      public override fun onPreMigrate(db: SupportSQLiteDatabase) {
        // Drop leftover FTS content sync triggers before migrating
        val _triggerNames: MutableList<String> = ArrayList()
        db.query("SELECT name FROM sqlite_master WHERE type = 'trigger'").use { _cursor ->
          while (_cursor.moveToNext()) {
            _triggerNames.add(_cursor.getString(0))
          }
        }
        for (_triggerName: String in _triggerNames) {
          if (_triggerName.startsWith("room_fts_content_sync_")) {
            db.execSQL("DROP TRIGGER IF EXISTS " + _triggerName)
          }
        }
      }

      public override fun onPostMigrate(db: SupportSQLiteDatabase) {
      }

      // Checks the tables in the order cell_events, known_cells, detection_events,
      // silent_sms_events: for each it builds the expected TableInfo, reads the real one with
      // TableInfo.read, and returns an invalid result with an Expected/Found message at the first
      // mismatch, so later tables go unchecked. Room treats an invalid result as a failed open.
      public override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
        val _columnsCellEvents: MutableMap<String, TableInfo.Column> = HashMap(14)
        // Column arguments are name, type affinity, notNull, position in the primary key (0 for
        // none, 1 for the single key column) and default value; HashMap(14) is sized for the 14
        // columns.
        _columnsCellEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCellEvents.put("timestampMs", TableInfo.Column("timestampMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // fromCellKey is the one nullable column in cell_events, matching the missing NOT NULL in
        // its CREATE statement; a file where it had become NOT NULL would fail validation.
        _columnsCellEvents.put("fromCellKey", TableInfo.Column("fromCellKey", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCellEvents.put("toCellKey", TableInfo.Column("toCellKey", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCellEvents.put("toCellType", TableInfo.Column("toCellType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCellEvents.put("toMcc", TableInfo.Column("toMcc", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCellEvents.put("toMnc", TableInfo.Column("toMnc", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCellEvents.put("toCellId", TableInfo.Column("toCellId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCellEvents.put("toAreaCode", TableInfo.Column("toAreaCode", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCellEvents.put("toPci", TableInfo.Column("toPci", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCellEvents.put("toRsrp", TableInfo.Column("toRsrp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCellEvents.put("toRsrq", TableInfo.Column("toRsrq", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCellEvents.put("wasKnown", TableInfo.Column("wasKnown", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCellEvents.put("timeSinceLastChangeMs",
            TableInfo.Column("timeSinceLastChangeMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Empty foreign key and index sets are compared too, so a table on disk carrying any extra
        // index or foreign key is reported as a mismatch.
        val _foreignKeysCellEvents: MutableSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesCellEvents: MutableSet<TableInfo.Index> = HashSet(0)
        val _infoCellEvents: TableInfo = TableInfo("cell_events", _columnsCellEvents,
            _foreignKeysCellEvents, _indicesCellEvents)
        val _existingCellEvents: TableInfo = TableInfo.read(db, "cell_events")
        // TableInfo equality covers table name, columns, foreign keys and indices; the message
        // embeds both descriptions to show what differs.
        if (!_infoCellEvents.equals(_existingCellEvents)) {
          return RoomOpenHelper.ValidationResult(false,
              "cell_events(com.priretor.models.CellChangeEvent).\n"
                  + " Expected:\n"
                  + _infoCellEvents
                  + "\n"
                  + " Found:\n"
                  + _existingCellEvents)
        }
        val _columnsKnownCells: MutableMap<String, TableInfo.Column> = HashMap(11)
        _columnsKnownCells.put("cellKey", TableInfo.Column("cellKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKnownCells.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKnownCells.put("mcc", TableInfo.Column("mcc", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKnownCells.put("mnc", TableInfo.Column("mnc", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKnownCells.put("cellId", TableInfo.Column("cellId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKnownCells.put("areaCode", TableInfo.Column("areaCode", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKnownCells.put("firstSeenMs", TableInfo.Column("firstSeenMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKnownCells.put("lastSeenMs", TableInfo.Column("lastSeenMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKnownCells.put("seenCount", TableInfo.Column("seenCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // lat and lon are the two columns MIGRATION_1_2 adds; after that migration they must read
        // back as REAL and NOT NULL for version 2 to validate.
        _columnsKnownCells.put("lat", TableInfo.Column("lat", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKnownCells.put("lon", TableInfo.Column("lon", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysKnownCells: MutableSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesKnownCells: MutableSet<TableInfo.Index> = HashSet(0)
        val _infoKnownCells: TableInfo = TableInfo("known_cells", _columnsKnownCells,
            _foreignKeysKnownCells, _indicesKnownCells)
        val _existingKnownCells: TableInfo = TableInfo.read(db, "known_cells")
        if (!_infoKnownCells.equals(_existingKnownCells)) {
          return RoomOpenHelper.ValidationResult(false,
              "known_cells(com.priretor.models.KnownCell).\n"
                  + " Expected:\n"
                  + _infoKnownCells
                  + "\n"
                  + " Found:\n"
                  + _existingKnownCells)
        }
        // In detection_events cellKey, jitterMeanMs and jitterStdDev are the nullable columns, and
        // threatLevel is TEXT, the form getThreats compares against NONE.
        val _columnsDetectionEvents: MutableMap<String, TableInfo.Column> = HashMap(9)
        _columnsDetectionEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionEvents.put("timestampMs", TableInfo.Column("timestampMs", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionEvents.put("threatLevel", TableInfo.Column("threatLevel", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionEvents.put("confidence", TableInfo.Column("confidence", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionEvents.put("anomalyTypes", TableInfo.Column("anomalyTypes", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionEvents.put("description", TableInfo.Column("description", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionEvents.put("cellKey", TableInfo.Column("cellKey", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionEvents.put("jitterMeanMs", TableInfo.Column("jitterMeanMs", "REAL", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionEvents.put("jitterStdDev", TableInfo.Column("jitterStdDev", "REAL", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDetectionEvents: MutableSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesDetectionEvents: MutableSet<TableInfo.Index> = HashSet(0)
        val _infoDetectionEvents: TableInfo = TableInfo("detection_events", _columnsDetectionEvents,
            _foreignKeysDetectionEvents, _indicesDetectionEvents)
        val _existingDetectionEvents: TableInfo = TableInfo.read(db, "detection_events")
        if (!_infoDetectionEvents.equals(_existingDetectionEvents)) {
          return RoomOpenHelper.ValidationResult(false,
              "detection_events(com.priretor.models.DetectionEvent).\n"
                  + " Expected:\n"
                  + _infoDetectionEvents
                  + "\n"
                  + " Found:\n"
                  + _existingDetectionEvents)
        }
        // In silent_sms_events only originatingAddress and serviceCenter may be null; protocolId
        // and dataCodingScheme are required integers.
        val _columnsSilentSmsEvents: MutableMap<String, TableInfo.Column> = HashMap(6)
        _columnsSilentSmsEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSilentSmsEvents.put("timestampMs", TableInfo.Column("timestampMs", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSilentSmsEvents.put("originatingAddress",
            TableInfo.Column("originatingAddress", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSilentSmsEvents.put("protocolId", TableInfo.Column("protocolId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSilentSmsEvents.put("dataCodingScheme",
            TableInfo.Column("dataCodingScheme", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSilentSmsEvents.put("serviceCenter", TableInfo.Column("serviceCenter", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSilentSmsEvents: MutableSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesSilentSmsEvents: MutableSet<TableInfo.Index> = HashSet(0)
        val _infoSilentSmsEvents: TableInfo = TableInfo("silent_sms_events", _columnsSilentSmsEvents,
            _foreignKeysSilentSmsEvents, _indicesSilentSmsEvents)
        val _existingSilentSmsEvents: TableInfo = TableInfo.read(db, "silent_sms_events")
        if (!_infoSilentSmsEvents.equals(_existingSilentSmsEvents)) {
          return RoomOpenHelper.ValidationResult(false,
              "silent_sms_events(com.priretor.models.SilentSMSEvent).\n"
                  + " Expected:\n"
                  + _infoSilentSmsEvents
                  + "\n"
                  + " Found:\n"
                  + _existingSilentSmsEvents)
        }
        return RoomOpenHelper.ValidationResult(true, null)
      }
    }, "e6eeb912f1232c4302c285789002472d", "2d0b15dc34bf81f38ffa60dc12dd0f84")
    // The open helper comes from the factory in config, named after the database file and driven
    // by the callback above; no connection is opened here, only when one is first requested.
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build()
    val _helper: SupportSQLiteOpenHelper = config.sqliteOpenHelperFactory.create(_sqliteConfig)
    return _helper
  }

  /**
   * There are no shadow tables or views, so both maps stay empty; the four names listed are the
   * tables whose writes notify observers, which is how the Flow from
   * DetectionEventDao.getRecentFlow emits again after an insert or delete.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = HashMap(0)
    val _viewTables: MutableMap<String, Set<String>> = HashMap(0)
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "cell_events", "known_cells",
        "detection_events", "silent_sms_events")
  }

  /**
   * Deletes every row of the four tables inside one transaction, so if any DELETE throws,
   * setTransactionSuccessful is skipped and all four roll back; the tables themselves and
   * room_master_table stay.
   */
  public override fun clearAllTables() {
    super.assertNotMainThread()
    val _db: SupportSQLiteDatabase = openHelper.writableDatabase
    try {
      super.beginTransaction()
      _db.execSQL("DELETE FROM `cell_events`")
      _db.execSQL("DELETE FROM `known_cells`")
      _db.execSQL("DELETE FROM `detection_events`")
      _db.execSQL("DELETE FROM `silent_sms_events`")
      super.setTransactionSuccessful()
    } finally {
      super.endTransaction()
      // Runs even after a failed delete: a FULL checkpoint moves the write-ahead log back into the
      // main file, then VACUUM shrinks it, skipped while an outer transaction is still open
      // because SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM")
      }
    }
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports needing, so Room
   * can match them against the converters supplied to the builder.
   */
  protected override fun getRequiredTypeConverters(): Map<Class<out Any>, List<Class<out Any>>> {
    val _typeConvertersMap: MutableMap<Class<out Any>, List<Class<out Any>>> = HashMap()
    _typeConvertersMap.put(CellEventDao::class.java, CellEventDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(KnownCellDao::class.java, KnownCellDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DetectionEventDao::class.java,
        DetectionEventDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SilentSmsDao::class.java, SilentSmsDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto migrations are declared, so this set and the list from getAutoMigrations are empty and
   * every upgrade comes from the migrations added on the builder.
   */
  public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<Class<out AutoMigrationSpec>> = HashSet()
    return _autoMigrationSpecsSet
  }

  public override
      fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = ArrayList()
    return _autoMigrations
  }

  /**
   * Each getter returns the lazily built DAO, the same object on every call.
   */
  public override fun cellEventDao(): CellEventDao = _cellEventDao.value

  public override fun knownCellDao(): KnownCellDao = _knownCellDao.value

  public override fun detectionEventDao(): DetectionEventDao = _detectionEventDao.value

  public override fun silentSmsDao(): SilentSmsDao = _silentSmsDao.value
}
