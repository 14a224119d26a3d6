package com.example.callblocker.ui

import com.example.callblocker.data.remote.Account
import kotlinx.coroutines.flow.FlowCollector

/** Syncs the auth flow into the profile: load it on sign-in, reset it on sign-out. */
internal class AccountChangeCollector(private val model: AccountViewModel) : FlowCollector<Account?> {
    override suspend fun emit(value: Account?) {
        if (value != null) model.loadProfile() else model._profile.value = ProfileUiState()
    }
}
