/*
 * Maps each preferences snapshot from the upstream flow to whether the call prompt is on, treating
 * an unset key as enabled.
 */
package com.example.callblocker.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CallPromptEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { preferences ->
            collector.emit(preferences[SettingsRepository.CALL_PROMPT_ENABLED] ?: true)
        }
    }
}
