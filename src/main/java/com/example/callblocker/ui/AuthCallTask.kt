package com.example.callblocker.ui

import com.example.callblocker.data.remote.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/** Runs an auth call and reports any [ApiException] as the auth error text. */
internal class AuthCallTask(
    private val block: suspend () -> Unit,
    private val model: AccountViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            block()
        } catch (e: ApiException) {
            model._auth.update { it.copy(error = model.errorText(e)) }
        } finally {
            model._auth.update { it.copy(busy = false) }
        }
    }
}
