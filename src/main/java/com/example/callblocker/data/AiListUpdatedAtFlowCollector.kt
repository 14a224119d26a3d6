/*
 * Maps each preference snapshot to the stored AI list update timestamp and forwards it downstream.
 */
package com.example.callblocker.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class AiListUpdatedAtFlowCollector(
    private val collector: FlowCollector<Long?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields null, which is emitted rather than skipped.
        collector.emit(value[SettingsRepository.AI_LIST_UPDATED_AT])
    }
}
