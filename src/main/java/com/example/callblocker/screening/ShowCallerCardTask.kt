/*
 * Adapts the service's caller-card display into a suspend function taking a coroutine scope,
 * forwarding the container and evaluation; the scope itself goes unused.
 */
package com.example.callblocker.screening

import com.example.callblocker.AppContainer

import kotlinx.coroutines.CoroutineScope

/**
 * Shows the caller card for the evaluated call.
 */
internal class ShowCallerCardTask(
    private val service: BlockerScreeningService,
    private val container: AppContainer,
    private val evaluation: BlockerScreeningService.Evaluation,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        service.showCallerCard(container, evaluation)
    }
}
