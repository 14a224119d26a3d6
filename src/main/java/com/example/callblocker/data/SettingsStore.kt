package com.example.callblocker.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// DataStore uses the name as the file name of the preferences store.
internal val Context.settingsStore: DataStore<Preferences> by preferencesDataStore(name = "device_settings")
