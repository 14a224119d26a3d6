/*
 * Room DAO for the screening_events table: insert, a live newest-first list, a live count, and
 * deletion by rule set.
 */
package com.example.callblocker.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** Access to the screening history. */
@Dao
interface HistoryDao {

    @Insert
    suspend fun insert(event: ScreeningEventEntity)

    @Query("SELECT * FROM screening_events ORDER BY occurredAt DESC, id DESC")
    fun observeRecent(): Flow<List<ScreeningEventEntity>>

    /**
     * Counts the rows of every rule set, while clear removes only one set's rows.
     */
    @Query("SELECT COUNT(*) FROM screening_events")
    fun observeCount(): Flow<Int>

    @Query("DELETE FROM screening_events WHERE ruleSetId = :ruleSetId")
    suspend fun clear(ruleSetId: Long)
}
