/*
 * Downloads the AI-spam list from the remote API, keeps only well-formed rows and swaps them into
 * the ai_numbers table through AiNumberDao. A daily WorkManager job calls refresh by way of
 * AiListWorker, while count and reportsFor read from the same table.
 */
package com.example.callblocker.data

import android.content.Context
import androidx.room.withTransaction
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.example.callblocker.data.remote.ApiClient
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.TimeUnit

/**
 * Keeps the local AI-spam set fresh. The whole set is fetched and replaced
 * atomically in one transaction.
 */
class AiListRepository(
    private val db: AppDatabase,
    private val api: ApiClient,
    private val settings: SettingsRepository,
) {
    private val dao = db.aiNumberDao()

    val count: Flow<Int> = dao.observeCount()

    suspend fun reportsFor(canonicalNumber: String): Int? =
        dao.reportsFor(canonicalNumber)

    /**
     * Returns early when the response has no "numbers" array, leaving the table and the timestamp
     * unchanged. Each row must be an array of [number, reports]. Rows that are not arrays, and
     * numbers that do not start with "+", are dropped.
     */
    suspend fun refresh() {
        val response = api.request("GET", "ai-numbers")
        val rows = response.optJSONArray("numbers") ?: return
        val numbers = (0 until rows.length()).mapNotNull { i ->
            val row = rows.optJSONArray(i) ?: return@mapNotNull null
            val number = row.optString(0)
            if (!number.startsWith("+")) return@mapNotNull null
            AiNumberEntity(number, row.optInt(1))
        }.distinctBy { it.number }
        // If an insert throws, the transaction rolls back and the old rows remain.
        db.withTransaction {
            dao.clear()
            // For example, 1201 numbers go in as inserts of 500, 500 and 201.
            numbers.chunked(INSERT_CHUNK).forEach { dao.insertAll(it) }
        }
        // Reached only after the transaction commits.
        settings.setAiListUpdatedAt(System.currentTimeMillis())
    }

    companion object {
        private const val INSERT_CHUNK = 500
        private const val WORK_NAME = "ai_list_refresh"

        /**
         * Because the policy is KEEP, repeat calls leave an already enqueued job and its schedule
         * alone.
         */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<AiListWorker>(1, TimeUnit.DAYS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
