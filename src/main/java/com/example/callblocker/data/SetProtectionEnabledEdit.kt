/*
 * Stores the captured flag under PROTECTION_ENABLED when invoked on mutable preferences, such as
 * inside a DataStore edit block.
 */
package com.example.callblocker.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetProtectionEnabledEdit(
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.PROTECTION_ENABLED] = enabled
    }
}
