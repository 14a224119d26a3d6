package com.example.callblocker.ui

import com.example.callblocker.R
import com.example.callblocker.data.UnreadablePhoto
import com.example.callblocker.data.remote.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/**
 * Runs a profile‑photo action: report an unreadable photo ([UnreadablePhoto])
 * or a network error as a message, then clear the busy flag.
 */
internal class PhotoCallTask(
    private val block: suspend () -> Unit,
    private val model: AccountViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            block()
        } catch (e: UnreadablePhoto) {
            model._message.value = UiText.Res(R.string.photo_unreadable)
        } catch (e: ApiException) {
            model._message.value = model.errorText(e)
        } finally {
            // This runs in finally, so photoBusy is also cleared after cancellation or any other
            // exception, and those exceptions still propagate.
            model._profile.update { it.copy(photoBusy = false) }
        }
    }
}
