package com.example.callblocker.screening

import com.example.callblocker.AppContainer

import kotlinx.coroutines.CoroutineScope

/**
 * Reports an unknown call that was let through, using the raw number when it
 * is known and the canonical one otherwise.
 */
internal class OfferQuickBlockTask(
    private val container: AppContainer,
    private val canonical: String,
    private val evaluation: BlockerScreeningService.Evaluation,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        container.callActions.onUnknownCallAllowed(canonical, evaluation.rawNumber ?: canonical)
    }
}
