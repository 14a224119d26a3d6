/*
 * Draws a caller card as a Compose view in a system overlay window at the top of the screen. Every
 * entry point goes through add(), which posts to the main thread, removes the card already shown,
 * builds a ComposeView with its own lifecycle owner and schedules its removal after SHOW_MS. shown
 * holds the single card on screen, and it is only touched inside main-thread work. showAfterCall
 * fetches the card first and shows nothing when cards are off, the user is signed out or the
 * lookup fails.
 */
package com.example.callblocker.screening

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.example.callblocker.R
import com.example.callblocker.appContainer
import com.example.callblocker.data.CallerCard
import com.example.callblocker.data.remote.ApiException
import com.example.callblocker.ui.CallerCardPreview
import com.example.callblocker.ui.theme.CallBlockerTheme
import kotlinx.coroutines.flow.first

/**
 * Shows a caller card over other apps (needs "display over other apps"): for a ringing call, after a
 * call and as a preview of one's own card. It goes away when tapped or after [SHOW_MS].
 */
class CallerCardOverlay(private val context: Context) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val windows = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var shown: View? = null

    fun canShow(): Boolean = Settings.canDrawOverlays(context)

    fun show(card: CallerCard, number: String) = add(card, number, null)

    /** The card of the caller just talked to, when cards are on and the number is a cardholder. */
    suspend fun showAfterCall(number: String) {
        val container = context.appContainer
        // first() takes the current value of each setting flow, and both must be true to continue.
        if (!container.settings.showCallerCards.first() || !container.account.isSignedIn.first()) return
        // An ApiException and a null card both return without showing anything; other exceptions
        // propagate to the caller.
        val card = try {
            container.account.callerCard(number)
        } catch (e: ApiException) {
            null
        } ?: return
        add(card, number, R.string.card_call_ended)
    }

    fun preview(card: CallerCard) = add(card, null, null)

    private fun add(card: CallerCard, number: String?, label: Int?) {
        // Checked on the calling thread, so nothing is posted when the overlay permission is
        // missing.
        if (!canShow()) return
        mainHandler.post {
            remove()
            val owner = OverlayOwner()
            // A photo that fails to decode gives null, and the card is drawn without a photo.
            val photo = card.photo?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
            val view = ComposeView(context).apply {
                // A ComposeView attached outside an activity finds no lifecycle or saved-state
                // owner in its view tree, so the overlay supplies its own.
                setViewTreeLifecycleOwner(owner)
                setViewTreeSavedStateRegistryOwner(owner)
                setContent {
                    CallBlockerTheme {
                        Column(Modifier.padding(12.dp).clickable { remove() }) {
                            label?.let { Text(stringResource(it), style = MaterialTheme.typography.labelLarge) }
                            CallerCardPreview(card.displayName, card.city, photo, true, card.theme, card.style)
                            // Example: number "123" on a verified card gives "123 · " followed by
                            // the verified text. A preview of an unverified card has neither part,
                            // and the line is left out.
                            val line = listOfNotNull(number, if (card.verified) stringResource(R.string.card_verified) else null)
                            if (line.isNotEmpty()) Text(line.joinToString(" · "), style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
            // The tag keeps the owner with its view so remove() can destroy that view's lifecycle.
            view.tag = owner
            windows.addView(view, params())
            shown = view
            // The identity check stops an old timer from removing a newer card: if card A is
            // replaced by card B, A's timer finds that shown is B and does nothing.
            mainHandler.postDelayed({ if (shown === view) remove() }, SHOW_MS)
        }
    }

    private fun remove() {
        val view = shown ?: return
        // Cleared before removeView, so a second call finds nothing to remove.
        shown = null
        windows.removeView(view)
        (view.tag as OverlayOwner).destroy()
    }

    /**
     * Full width, content height, pinned to the top; NOT_FOCUSABLE leaves key input to the app
     * underneath.
     */
    private fun params() = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP }

    /** The lifecycle and saved state a ComposeView outside an activity needs. */
    private class OverlayOwner : SavedStateRegistryOwner {
        private val registry = LifecycleRegistry(this)
        private val state = SavedStateRegistryController.create(this)
        override val lifecycle: Lifecycle get() = registry
        override val savedStateRegistry get() = state.savedStateRegistry

        /**
         * The restore runs while the lifecycle is still INITIALIZED, as the saved-state controller
         * requires. The lifecycle then goes straight to RESUMED so the composition runs.
         */
        init {
            state.performRestore(null)
            registry.currentState = Lifecycle.State.RESUMED
        }

        fun destroy() {
            registry.currentState = Lifecycle.State.DESTROYED
        }
    }

    private companion object {
        const val SHOW_MS = 8_000L
    }
}
