/*
 * Forwards the HIDDEN_OTHER_APPS string set from each preference snapshot.
 */
package com.example.callblocker.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class HiddenOtherAppsFlowCollector(
    private val collector: FlowCollector<Set<String>>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // orEmpty makes an unset key emit an empty set, so downstream never sees null.
        collector.emit(value[SettingsRepository.HIDDEN_OTHER_APPS].orEmpty())
    }
}
