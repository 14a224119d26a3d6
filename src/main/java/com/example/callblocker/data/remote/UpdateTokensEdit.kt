package com.example.callblocker.data.remote

import androidx.datastore.preferences.core.MutablePreferences

// Edit block that writes both tokens encrypted into their preference slots.
internal class UpdateTokensEdit(
    private val access: String,
    private val refresh: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[TokenStore.ACCESS] = Crypto.encrypt(access)
        prefs[TokenStore.REFRESH] = Crypto.encrypt(refresh)
    }
}
