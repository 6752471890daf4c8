/*
 * Stores silent SMS records in silent_sms_events and reads them newest first, counts all or recent
 * ones, and prunes by age.
 */
package com.priretor.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.priretor.models.SilentSMSEvent

@Dao
interface SilentSmsDao {
    @Insert
    fun insert(event: SilentSMSEvent)

    @Query("SELECT * FROM silent_sms_events ORDER BY timestampMs DESC LIMIT :limit")
    fun getRecent(limit: Int): List<SilentSMSEvent>

    @Query("SELECT COUNT(*) FROM silent_sms_events")
    fun count(): Int

    @Query("DELETE FROM silent_sms_events WHERE timestampMs < :before")
    fun deleteBefore(before: Long)

    /**
     * The bound is strict, so a record stamped exactly at since is not counted.
     */
    @Query("SELECT COUNT(*) FROM silent_sms_events WHERE timestampMs > :since")
    fun countSince(since: Long): Int
}
