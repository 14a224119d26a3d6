package com.example.callblocker.screening

import com.example.callblocker.AppContainer

import kotlinx.coroutines.CoroutineScope

/**
 * Raises the AI-call warning for the number, with its AI report count and
 * spoofing flag from the evaluation.
 */
internal class WarnAiCallTask(
    private val container: AppContainer,
    private val canonical: String,
    private val evaluation: BlockerScreeningService.Evaluation,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        container.callActions.warnAiCall(
            canonical,
            evaluation.rawNumber ?: canonical,
            evaluation.aiReports,
            evaluation.spoofedWarning,
        )
    }
}
