/*
 * Converts each preference snapshot into an AiMode and emits it. It falls back to WARN when the
 * stored name is absent or is not a valid constant.
 */
package com.example.callblocker.data

import androidx.datastore.preferences.core.Preferences

import com.example.callblocker.domain.AiMode

import kotlinx.coroutines.flow.FlowCollector

class AiModeFlowCollector(
    private val collector: FlowCollector<AiMode>,
    private val repository: SettingsRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // valueOf throws on an unknown or differently cased name, and runCatching turns that into
        // WARN so the flow does not fail.
        collector.emit(value[SettingsRepository.AI_MODE]?.let { raw ->
            runCatching { AiMode.valueOf(raw) }.getOrDefault(AiMode.WARN)
        } ?: AiMode.WARN)
    }
}
