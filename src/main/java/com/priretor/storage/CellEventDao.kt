/*
 * Reads and writes cell_events: single inserts, newest-first reads capped by a limit, counts of
 * all or recent rows, and pruning of rows older than a cutoff.
 */
package com.priretor.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.priretor.models.CellChangeEvent

@Dao
interface CellEventDao {
    @Insert
    fun insert(event: CellChangeEvent)

    @Query("SELECT * FROM cell_events ORDER BY timestampMs DESC LIMIT :limit")
    fun getRecent(limit: Int): List<CellChangeEvent>

    @Query("SELECT COUNT(*) FROM cell_events")
    fun countAll(): Int

    /**
     * Both bounds are strict, so deleteBefore keeps a row stamped exactly at before and countSince
     * skips one stamped exactly at since.
     */
    @Query("DELETE FROM cell_events WHERE timestampMs < :before")
    fun deleteBefore(before: Long)

    @Query("SELECT COUNT(*) FROM cell_events WHERE timestampMs > :since")
    fun countSince(since: Long): Int
}
