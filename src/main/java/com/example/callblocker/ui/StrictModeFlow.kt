/*
 * Exposes a rule-set flow as strictMode Booleans: collecting it collects the upstream through
 * StrictModeCollector, so nothing runs until it is collected.
 */
package com.example.callblocker.ui

import com.example.callblocker.data.RuleSetEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StrictModeFlow(private val upstream: Flow<RuleSetEntity?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(StrictModeCollector(collector))
    }
}
