package com.example.callblocker.data

import kotlinx.coroutines.flow.Flow

/** Screened calls worth showing later (the service records rejections). */
class HistoryRepository(db: AppDatabase) {
    private val dao = db.historyDao()

    suspend fun record(event: ScreeningEventEntity) {
        dao.insert(event)
    }

    /** Newest first. */
    fun recent(): Flow<List<ScreeningEventEntity>> = dao.observeRecent()

    fun count(): Flow<Int> = dao.observeCount()

    suspend fun clear(ruleSetId: Long) = dao.clear(ruleSetId)
}
