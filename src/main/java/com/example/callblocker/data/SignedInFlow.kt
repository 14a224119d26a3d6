/*
 * Maps each upstream account value to whether it is non-null, one Boolean per value, repeats
 * included.
 */
package com.example.callblocker.data

import com.example.callblocker.data.remote.Account
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits true whenever an account is present. */
class SignedInFlow(
    private val upstream: Flow<Account?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { account -> collector.emit(account != null) }
    }
}
