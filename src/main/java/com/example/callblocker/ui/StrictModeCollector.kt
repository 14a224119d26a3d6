/*
 * Forwards each rule set's strictMode flag downstream, and a null rule set arrives downstream as
 * false.
 */
package com.example.callblocker.ui

import com.example.callblocker.data.RuleSetEntity

import kotlinx.coroutines.flow.FlowCollector

class StrictModeCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<RuleSetEntity?> {
    override suspend fun emit(value: RuleSetEntity?) {
        downstream.emit(value?.strictMode ?: false)
    }
}
