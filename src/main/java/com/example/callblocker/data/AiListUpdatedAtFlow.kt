/*
 * Exposes the AI list update timestamp, possibly null, as a flow that emits one value per
 * preference snapshot from the source.
 */
package com.example.callblocker.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AiListUpdatedAtFlow(
    private val source: Flow<Preferences>
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        // Each collect call collects the source again, wrapping the caller's collector.
        source.collect(AiListUpdatedAtFlowCollector(collector))
    }
}
