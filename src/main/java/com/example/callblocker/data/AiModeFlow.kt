/*
 * Turns a stream of preference snapshots into the current AI mode by handing each snapshot to
 * AiModeFlowCollector.
 */
package com.example.callblocker.data

import androidx.datastore.preferences.core.Preferences

import com.example.callblocker.domain.AiMode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AiModeFlow(
    private val source: Flow<Preferences>,
    private val repository: SettingsRepository
) : Flow<AiMode> {
    override suspend fun collect(collector: FlowCollector<AiMode>) {
        // Every collect call builds a new wrapper, so each subscriber gets its own mapping.
        source.collect(AiModeFlowCollector(collector, repository))
    }
}
