package com.example.callblocker.screening

import com.example.callblocker.AppContainer
import com.example.callblocker.data.CallerCard

import kotlinx.coroutines.CoroutineScope

/**
 * Loads the caller card for the canonical number from the account repository.
 */
internal class CallerCardLookup(
    private val container: AppContainer,
    private val canonical: String,
) : suspend (CoroutineScope) -> CallerCard? {

    override suspend fun invoke(scope: CoroutineScope): CallerCard? =
        container.account.callerCard(canonical)
}
