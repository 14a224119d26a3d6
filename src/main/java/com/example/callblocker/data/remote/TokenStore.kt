/*
 * Keeps the signed-in account, its tokens and the last sync revision and time in the "account"
 * Preferences DataStore. Flows publish the account and sync state as the store changes. Suspend
 * functions write through DataStore edit blocks, while access() and refresh() read one snapshot
 * and pass the stored value through Crypto.decrypt.
 */
package com.example.callblocker.data.remote

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// Preferences DataStore that holds the account tokens.
internal val Context.accountStore: DataStore<Preferences> by preferencesDataStore(name = "account")

/**
 * Persists the cloud account, its tokens and sync bookkeeping. Tokens are
 * stored encrypted (see [Crypto]).
 */
class TokenStore(private val context: Context) {

    val account: Flow<Account?> = context.accountStore.data.map { prefs ->
        val userId = prefs[USER_ID]
        val email = prefs[EMAIL]
        // An account is emitted only when user id, email and refresh token are all present; a
        // missing access token alone still counts as signed in.
        if (userId != null && email != null && prefs[REFRESH] != null) {
            Account(userId, email)
        } else {
            null
        }
    }

    /** Last recorded server revision, or 0 if none was recorded. */
    val lastRevision: Flow<Long> = context.accountStore.data.map { it[LAST_REVISION] ?: 0L }

    /** Wall-clock ms of the last recorded sync, or null if none was recorded. */
    val lastSyncAt: Flow<Long?> = context.accountStore.data.map { it[LAST_SYNC_AT] }

    suspend fun signIn(account: Account, access: String, refresh: String) {
        context.accountStore.edit { prefs ->
            prefs.clear()
            prefs[USER_ID] = account.userId
            prefs[EMAIL] = account.email
            prefs[ACCESS] = Crypto.encrypt(access)
            prefs[REFRESH] = Crypto.encrypt(refresh)
        }
    }

    suspend fun updateTokens(access: String, refresh: String) {
        // Only the two token keys are rewritten; account and sync keys stay as they are.
        context.accountStore.edit(UpdateTokensEdit(access, refresh))
    }

    suspend fun access(): String? = read(ACCESS)

    suspend fun refresh(): String? = read(REFRESH)

    suspend fun recordSync(revision: Long) {
        context.accountStore.edit { prefs ->
            prefs[LAST_REVISION] = revision
            // The time is written in the same edit as the revision, so the two values change
            // together.
            prefs[LAST_SYNC_AT] = System.currentTimeMillis()
        }
    }

    suspend fun clear() {
        context.accountStore.edit { it.clear() }
    }

    private suspend fun read(key: Preferences.Key<String>): String? =
        context.accountStore.data.first()[key]?.let { Crypto.decrypt(it) }

    internal companion object {
        val USER_ID = stringPreferencesKey("user_id")
        val EMAIL = stringPreferencesKey("email")
        val ACCESS = stringPreferencesKey("access_token")
        val REFRESH = stringPreferencesKey("refresh_token")
        val LAST_REVISION = longPreferencesKey("last_revision")
        val LAST_SYNC_AT = longPreferencesKey("last_sync_at")
    }
}
