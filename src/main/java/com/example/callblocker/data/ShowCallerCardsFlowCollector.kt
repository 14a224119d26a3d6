/*
 * Reads SHOW_CALLER_CARDS from each preference snapshot and forwards it downstream.
 */
package com.example.callblocker.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class ShowCallerCardsFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key defaults to true, so caller cards show until they are turned off.
        collector.emit(value[SettingsRepository.SHOW_CALLER_CARDS] ?: true)
    }
}
