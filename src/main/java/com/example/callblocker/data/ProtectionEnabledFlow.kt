/*
 * Publishes the protection-enabled flag as a Boolean flow, one value per preference snapshot of
 * the source.
 */
package com.example.callblocker.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProtectionEnabledFlow(
    private val source: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // The mapping, and the default for an unset key, are done in
        // ProtectionEnabledFlowCollector.
        source.collect(ProtectionEnabledFlowCollector(collector))
    }
}
