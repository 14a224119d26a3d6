package com.example.callblocker.ui

import android.net.Uri
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope

import com.example.callblocker.appContainer

import kotlinx.coroutines.launch

// Shows the after-call card for the number in the launching intent, then closes.
class PostCallActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Grab the handle from the launching intent for use in the coroutine.
        val handleUri = IntentCompat.getParcelableExtra(
            intent, "android.telecom.extra.HANDLE", Uri::class.java
        )
        // For a tel: URI this is the number without the scheme. A missing extra gives null.
        val rawHandle = handleUri?.schemeSpecificPart

        lifecycleScope.launch {
            val container = appContainer
            // If normalisation fails, handle is null and no card is shown.
            val handle = rawHandle?.let { container.normalizer.normalize(it, container.settings.regionCode()) }
            if (handle != null) {
                container.callerCards.showAfterCall(handle)
            }
            // finish() runs whether or not a card was shown, so the activity never stays open.
            finish()
        }
    }
}
