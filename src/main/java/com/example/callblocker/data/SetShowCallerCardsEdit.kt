/*
 * Stores the captured flag under SHOW_CALLER_CARDS when invoked on mutable preferences, replacing
 * any earlier value.
 */
package com.example.callblocker.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetShowCallerCardsEdit(
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.SHOW_CALLER_CARDS] = enabled
    }
}
