/*
 * Emits the PROTECTION_ENABLED flag for every preference snapshot it receives.
 */
package com.example.callblocker.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class ProtectionEnabledFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key counts as enabled, so protection stays on until false is stored.
        collector.emit(value[SettingsRepository.PROTECTION_ENABLED] ?: true)
    }
}
