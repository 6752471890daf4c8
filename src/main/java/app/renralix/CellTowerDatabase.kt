/*
 * Reads tower coordinates from a local SQLite database for a given cell identity. The companion
 * holds one lazily created TowerDatabaseHelper and a ready flag. Every lookup first calls init,
 * which opens the database once under the companion's lock and records whether that worked, so a
 * failed open makes later lookups return db_unavailable. lookup matches one exact cell and
 * lookupByLac averages all towers in a location area; both turn results and exceptions into a
 * LookupResult instead of throwing.
 */
package app.renralix

import android.content.Context
import android.util.Log
import app.diagnostics.LookupResult
import app.diagnostics.TowerDatabaseHelper
import com.google.common.util.concurrent.ListenableFuture
import java.io.Serializable

/**
 * The lookups live in the companion and need no instance; instances exist only through subclasses
 * implementing the abstract methods.
 */
abstract class CellTowerDatabase {

    abstract fun compareAndSetListeners(future: ListenableFuture<*>, listener: Listener?): Boolean

    abstract fun compareAndSetValue(future: ListenableFuture<*>, expected: Any?, update: Any?): Boolean

    abstract fun compareAndSetWaiters(future: ListenableFuture<*>, expected: Waiter?, update: Waiter?): Boolean

    abstract fun setNextWaiter(waiter: Waiter, next: Waiter?)

    abstract fun setWaiterThread(waiter: Waiter, thread: Thread?)

    companion object {

        // Set once by init and never cleared; once non-null, init returns immediately even if
        // opening failed.
        var dbHelper: TowerDatabaseHelper? = null
        // After a failed open this stays false, because init does not retry once dbHelper is set.
        var ready = false

        /**
         * Opens the bundled tower database (copied from assets by the helper) on first use; ready
         * tells whether it opened.
         */
        @Synchronized
        fun init(context: Context) {
            if (dbHelper != null) return
            val helper = TowerDatabaseHelper(context)
            dbHelper = helper
            // Reading readableDatabase forces the open; any Exception marks the database unusable
            // instead of propagating.
            ready = try { helper.readableDatabase; true } catch (err: Exception) { false }
        }

        /**
         * Look up tower location.
         *
         * @param context   Application or Activity context
         * @param mcc       Mobile Country Code
         * @param mnc       Mobile Network Code
         * @param lac       Location Area Code
         * @param cid       Cell ID
         * @return LookupResult with success flag, lat/lon, source
         */
        fun lookup(
            context: Context,
            mcc: Int, mnc: Int, lac: Int, cid: Long
        ): LookupResult {
            // init is a cheap early return after the first call, so callers need not initialise
            // beforehand.
            init(context)
            if (!ready) {
                return LookupResult("db_unavailable")
            }

            return try {
                // The elvis return leaves lookup directly with db_error, skipping the query.
                val db = dbHelper?.readableDatabase ?: return LookupResult("db_error")

                // LIMIT 1 means only the first of any duplicate rows for the same cell is used.
                val cursor = db.rawQuery(
                    "SELECT lat, lon FROM towers " +
                    "WHERE mcc=? AND mnc=? AND lac=? AND cid=? LIMIT 1",
                    arrayOf(mcc.toString(), mnc.toString(), lac.toString(), cid.toString())
                )

                if (cursor.moveToFirst()) {
                    // Stored values are scaled down by 10,000: a stored 515000 becomes 51.5.
                    val lat = cursor.getDouble(0) / 1e4
                    val lon = cursor.getDouble(1) / 1e4
                    cursor.close()
                    // Failures use the one-argument form with a reason code; only success carries
                    // coordinates and a source.
                    LookupResult(true, lat, lon, "opencellid")
                } else {
                    cursor.close()
                    LookupResult("not_found")
                }
            } catch (err: Exception) {
                // Any query failure, such as a missing table, is logged and reported as error.
                Log.w("CellTowerDB", "Lookup failed: ${err.message}")
                LookupResult("error")
            }
        }

        /**
         * Get approximate location from LAC (Location Area).
         * Averages all known towers in same LAC.
         */
        fun lookupByLac(context: Context, mcc: Int, mnc: Int, lac: Int): LookupResult {
            init(context)
            if (!ready) return LookupResult("db_unavailable")
            return try {
                val db = dbHelper?.readableDatabase ?: return LookupResult("db_error")
                // An aggregate without GROUP BY yields one row, so COUNT(*) tells an empty area
                // apart from a real one, where AVG alone would just be NULL.
                val cursor = db.rawQuery(
                    "SELECT CAST(AVG(CAST(lat AS REAL)) AS REAL), " +
                    "CAST(AVG(CAST(lon AS REAL)) AS REAL), COUNT(*) " +
                    "FROM towers WHERE mcc=? AND mnc=? AND lac=?",
                    arrayOf(mcc.toString(), mnc.toString(), lac.toString())
                )
                if (cursor.moveToFirst()) {
                    val count = cursor.getLong(2)
                    if (count > 0) {
                        // Averages use the same scaling: stored latitudes 515000 and 516000
                        // average to 515500, returned as 51.55.
                        val lat = cursor.getDouble(0) / 1e4
                        val lon = cursor.getDouble(1) / 1e4
                        cursor.close()
                        // The tower count is embedded in the source text, for example
                        // tac_approximate (2 towers).
                        LookupResult(true, lat, lon, "tac_approximate ($count towers)")
                    } else {
                        cursor.close()
                        LookupResult("tac_empty")
                    }
                } else {
                    cursor.close()
                    LookupResult("tac_error")
                }
            } catch (err: Exception) {
                // Unlike lookup, failures here are not logged.
                LookupResult("error")
            }
        }
    }
}

// Below API 19 the suppressed exception is attached through reflection.
fun Throwable.addSuppressedCompat(exception: Throwable) {
    // An exception is never added to itself, since Throwable.addSuppressed throws
    // IllegalArgumentException on self-suppression.
    if (this !== exception) {
        val apiVersion: Int? = android.os.Build.VERSION.SDK_INT
        if (apiVersion != null && apiVersion < 19) {
            Throwable::class.java.getMethod("addSuppressed", Throwable::class.java)?.invoke(this, exception)
        } else {
            addSuppressed(exception)
        }
    }
}

@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
fun <E : Enum<E>> enumEntries(entries: Array<E>) = kotlin.enums.enumEntries(entries)

/**
 * Nulls slots from fromIndex inclusive to toIndex exclusive; an empty or reversed range does
 * nothing, and an index past the array throws ArrayIndexOutOfBoundsException.
 */
fun <E> Array<E?>.resetRange(fromIndex: Int, toIndex: Int) {
    for (i in fromIndex until toIndex) {
        this[i] = null
    }
}

/**
 * Both parts may be null and are kept as given.
 */
fun pairOf(first: Int?, second: Serializable?) = Pair(first, second)
