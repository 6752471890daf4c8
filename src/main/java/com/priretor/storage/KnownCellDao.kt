/*
 * Keeps one known_cells row per cellKey, saved by replace-on-conflict and read by key, by latest
 * sighting, or as a count.
 */
package com.priretor.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.priretor.models.KnownCell

@Dao
interface KnownCellDao {
    /**
     * REPLACE deletes the stored row with the same cellKey and inserts cell as given, so
     * firstSeenMs and seenCount are not merged with old values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(cell: KnownCell)

    @Query("SELECT * FROM known_cells WHERE cellKey = :key LIMIT 1")
    fun get(key: String): KnownCell?

    @Query("SELECT * FROM known_cells ORDER BY lastSeenMs DESC LIMIT :limit")
    fun getRecent(limit: Int): List<KnownCell>

    @Query("SELECT COUNT(*) FROM known_cells")
    fun count(): Int

    @Query("SELECT EXISTS(SELECT 1 FROM known_cells WHERE cellKey = :key)")
    fun exists(key: String): Boolean
}
