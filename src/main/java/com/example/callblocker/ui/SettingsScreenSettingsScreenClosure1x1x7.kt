package com.example.callblocker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.res.stringResource
import com.example.callblocker.R

internal class SettingsScreenSettingsScreenClosure1x1x7(
    private val version: String,
    private val onCheckUpdates: () -> Unit
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // Skip recomposition when nothing changed and the composer allows it
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd();
        } else {
            if (isTraceInProgress()) {
                traceEventStart(386076984, changed, -1, "com.example.callblocker.ui.SettingsScreen.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:274)");
            }

            SettingsGroup(
                stringResource(R.string.section_about, composer, 0),
                rememberComposableLambda(1509601672, true, SettingsScreenSettingsScreenClosure1x1x7x1(version, onCheckUpdates), composer, 54)
            , composer, 48);

            if (isTraceInProgress()) {
                traceEventEnd();
            }
        }
    }
}
