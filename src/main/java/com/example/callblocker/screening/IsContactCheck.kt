package com.example.callblocker.screening

import com.example.callblocker.AppContainer

import kotlinx.coroutines.CoroutineScope

/**
 * True when the number belongs to a saved contact.
 */
internal class IsContactCheck(
    private val container: AppContainer,
    private val rawNumber: String,
) : suspend (CoroutineScope) -> Boolean? {

    override suspend fun invoke(scope: CoroutineScope): Boolean? =
        container.contacts.isSavedContact(rawNumber)
}
