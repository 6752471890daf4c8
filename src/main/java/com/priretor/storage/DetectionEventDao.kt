/*
 * Stores detection results in detection_events and reads them newest first, either once as a list
 * or as a Flow that emits again whenever the table is written; it also filters out NONE-level rows
 * and deletes by age or by id.
 */
package com.priretor.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.priretor.models.DetectionEvent
import kotlinx.coroutines.flow.Flow

@Dao
interface DetectionEventDao {
    @Insert
    fun insert(event: DetectionEvent)

    @Query("SELECT * FROM detection_events ORDER BY timestampMs DESC LIMIT :limit")
    fun getRecent(limit: Int): List<DetectionEvent>

    @Query("SELECT * FROM detection_events ORDER BY timestampMs DESC LIMIT :limit")
    fun getRecentFlow(limit: Int): Flow<List<DetectionEvent>>

    /**
     * Only rows whose stored threatLevel text is exactly NONE are left out.
     */
    @Query("SELECT * FROM detection_events WHERE threatLevel != 'NONE' ORDER BY timestampMs DESC LIMIT :limit")
    fun getThreats(limit: Int): List<DetectionEvent>

    @Query("SELECT COUNT(*) FROM detection_events")
    fun countAll(): Int

    @Query("DELETE FROM detection_events WHERE timestampMs < :before")
    fun deleteBefore(before: Long)

    @Query("DELETE FROM detection_events WHERE id = :id")
    fun deleteById(id: Long)
}
