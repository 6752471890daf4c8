package app.diagnostics

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * SQLite database helper for cell tower location lookups.
 *
 * The database lives at assets/towers.db and is copied to the app's
 * databases directory when the helper is created.
 */
class TowerDatabaseHelper(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {
    /**
     * Stored as the application context so the helper never holds an Activity.
     */
    val context = context.applicationContext

    companion object {
        private const val TAG = "CellTowerDB"
        private const val DATABASE_NAME = "towers.db"
        private const val DATABASE_VERSION = 1
    }

    /**
     * The copy runs in the constructor, before any open, so the first open finds the copied file
     * instead of creating an empty one.
     */
    init {
        // Ensure the DB file is copied from assets on first use
        copyTowerDbFromAssets()
    }

    /**
     * Copy the bundled towers.db from assets to the app's databases directory.
     * Skips if a copy larger than 1,000,000 bytes is already present.
     */
    fun copyTowerDbFromAssets() {
        val dbFile = context.getDatabasePath(DATABASE_NAME)
        // Any file over 1,000,000 bytes counts as a complete copy; smaller ones, such as an empty
        // table made by onCreate, are replaced.
        if (dbFile.exists() && dbFile.length() > 1_000_000) {
            // Integer division: a 1,500,000-byte file logs as 1MB.
            Log.d(TAG, "Tower DB already exists (${dbFile.length() / 1024 / 1024}MB)")
            return
        }

        try {
            dbFile.parentFile?.mkdirs()

            // Remove any existing undersized file before copying
            if (dbFile.exists()) dbFile.delete()

            context.assets.open(DATABASE_NAME).use { input ->
                dbFile.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    // read returns -1 at end of stream; only the first bytesRead bytes of the
                    // buffer are valid on each pass.
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                    }
                    output.flush()
                }
            }

            Log.i(TAG, "Copied tower DB from assets: ${dbFile.length() / 1024 / 1024}MB")
        } catch (e: Exception) {
            // The failure is swallowed, so construction still succeeds and onCreate may then
            // create an empty table.
            Log.e(TAG, "Failed to copy tower DB from assets: ${e.message}", e)
            // Delete partial file on failure
            if (dbFile.exists()) dbFile.delete()
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Create an empty table in case the asset database wasn't copied.
        db.execSQL(
            """
                CREATE TABLE IF NOT EXISTS towers (
                    mcc INTEGER NOT NULL,
                    mnc INTEGER NOT NULL,
                    lac INTEGER NOT NULL,
                    cid INTEGER NOT NULL,
                    lon INTEGER DEFAULT 0,
                    lat INTEGER DEFAULT 0,
                    PRIMARY KEY (mcc, mnc, lac, cid)
                )
            """
        )
        Log.w(TAG, "Created empty towers table — asset copy may have failed")
    }

    /**
     * A version change drops the table and then runs the same size-checked copy.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS towers")
        copyTowerDbFromAssets()
    }
}
