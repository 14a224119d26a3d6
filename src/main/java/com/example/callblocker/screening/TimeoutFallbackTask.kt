/*
 * After the screening timeout elapses, this task asks the service to respond with an allow result
 * tagged as a timeout fallback. It passes the shared responded flag, the call details and the
 * receive time through to respondOnce unchanged.
 */
package com.example.callblocker.screening

import android.telecom.Call

import com.example.callblocker.domain.DecisionReason
import com.example.callblocker.domain.ScreeningResult

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// If screening has not answered by then, the call is allowed.
private const val SCREENING_TIMEOUT_MS = 3_000L

internal class TimeoutFallbackTask(
    private val responded: AtomicBoolean,
    private val service: BlockerScreeningService,
    private val callDetails: Call.Details,
    private val receivedAt: Long,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends for 3,000 ms. If the coroutine is cancelled during the delay, it never reaches
        // respondOnce, so no fallback is sent.
        delay(SCREENING_TIMEOUT_MS)
        service.respondOnce(
            responded,
            callDetails,
            receivedAt,
            ScreeningResult.allow(DecisionReason.TIMEOUT_FALLBACK),
        )
    }
}
