package com.example.callblocker.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AiNumberDao {

    /**
     * On a duplicate number the first row is kept. Refresh already removes duplicates before
     * inserting.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(numbers: List<AiNumberEntity>)

    @Query("DELETE FROM ai_numbers")
    suspend fun clear()

    /** Crowd vote count for the number, or null when it is not listed. */
    @Query("SELECT reports FROM ai_numbers WHERE number = :number")
    suspend fun reportsFor(number: String): Int?

    @Query("SELECT COUNT(*) FROM ai_numbers")
    fun observeCount(): Flow<Int>
}
