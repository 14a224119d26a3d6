/*
 * Runs one list refresh in the background. An ApiException with code "network" asks WorkManager to
 * retry, and any other ApiException ends the run as failed.
 */
package com.example.callblocker.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.callblocker.data.remote.ApiException
import com.example.callblocker.appContainer

class AiListWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val container = applicationContext.appContainer
        return try {
            container.aiList.refresh()
            Result.success()
        } catch (e: ApiException) {
            if (e.code == "network") Result.retry() else Result.failure()
        }
    }
}
