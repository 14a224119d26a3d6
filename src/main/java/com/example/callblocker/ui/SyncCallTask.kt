package com.example.callblocker.ui

import com.example.callblocker.data.remote.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/** Runs a sync‑now action: report any network error, then clear the busy flag. */
internal class SyncCallTask(
    private val block: suspend () -> Unit,
    private val model: AccountViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            block()
        } catch (e: ApiException) {
            model._message.value = model.errorText(e)
        } finally {
            // This runs in finally, so busy is also cleared after cancellation. Errors other than
            // ApiException still propagate.
            model._sync.update { it.copy(busy = false) }
        }
    }
}
