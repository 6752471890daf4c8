/*
 * Declares the Room database over four tables at schema version 2 and hands out one shared
 * instance through get. get reads the volatile INSTANCE and only on a miss locks the companion and
 * checks again, so threads racing on first use build a single database; MIGRATION_1_2 upgrades
 * version 1 files in place.
 */
package com.priretor.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.priretor.models.CellChangeEvent
import com.priretor.models.DetectionEvent
import com.priretor.models.KnownCell
import com.priretor.models.SilentSMSEvent

@Database(
    entities = [
        CellChangeEvent::class,
        KnownCell::class,
        DetectionEvent::class,
        SilentSMSEvent::class
    ],
    version = 2,
    exportSchema = true
)
abstract class EventDatabase : RoomDatabase() {
    abstract fun cellEventDao(): CellEventDao
    abstract fun knownCellDao(): KnownCellDao
    abstract fun detectionEventDao(): DetectionEventDao
    abstract fun silentSmsDao(): SilentSmsDao

    companion object {
        @Volatile private var INSTANCE: EventDatabase? = null

        // Migration from v1 → v2: add lat/lon columns to known_cells (default 0.0).
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // NOT NULL columns added to a populated table need the default, so cells stored
                // before the upgrade carry 0.0 coordinates; the column types must equal what the
                // known_cells check in onValidateSchema expects.
                db.execSQL("ALTER TABLE known_cells ADD COLUMN lat REAL NOT NULL DEFAULT 0.0")
                db.execSQL("ALTER TABLE known_cells ADD COLUMN lon REAL NOT NULL DEFAULT 0.0")
            }
        }

        private val ALL_MIGRATIONS = arrayOf(MIGRATION_1_2)

        fun get(context: Context): EventDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    EventDatabase::class.java,
                    "imsi_detector.db"
                ).addMigrations(*ALL_MIGRATIONS)
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
