/*
 * Exposes the string set stored under HIDDEN_OTHER_APPS as a flow, one set per preference snapshot
 * from the source.
 */
package com.example.callblocker.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HiddenOtherAppsFlow(
    private val source: Flow<Preferences>
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collect call wraps the caller's collector before collecting the source.
        source.collect(HiddenOtherAppsFlowCollector(collector))
    }
}
