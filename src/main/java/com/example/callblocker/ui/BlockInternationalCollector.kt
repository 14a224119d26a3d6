/*
 * Forwards each rule set's blockInternational flag downstream, and a null rule set is sent on as
 * false.
 */
package com.example.callblocker.ui

import com.example.callblocker.data.RuleSetEntity

import kotlinx.coroutines.flow.FlowCollector

class BlockInternationalCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<RuleSetEntity?> {
    override suspend fun emit(value: RuleSetEntity?) {
        downstream.emit(value?.blockInternational ?: false)
    }
}
