package com.example.callblocker.data.remote

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// Preferences DataStore that holds the account tokens.
internal val Context.accountStore: DataStore<Preferences> by preferencesDataStore(name = "account")
