package com.example.callblocker.data

import android.content.Context
import android.telephony.TelephonyManager
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.example.callblocker.domain.AiMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.util.Locale

/** Device-local settings: protection toggle, AI preferences, caller-id visibility. */
class SettingsRepository(private val context: Context) {

    /** Master on/off. Defaults to `true` (enabled). */
    val protectionEnabled: Flow<Boolean> = context.settingsStore.data.map { prefs ->
        prefs[PROTECTION_ENABLED] ?: true
    }

    val aiMode: Flow<AiMode> = context.settingsStore.data.map { prefs ->
        val name = prefs[AI_MODE]
        // A missing value or a stored name with no matching AiMode constant reads as
        // AiMode.Default, because valueOf would otherwise throw.
        if (name == null) AiMode.Default else runCatching { AiMode.valueOf(name) }.getOrDefault(AiMode.Default)
    }

    /** Epoch millis of last AI-list apply; null = never applied. */
    val aiListUpdatedAt: Flow<Long?> = context.settingsStore.data.map { prefs -> prefs[AI_LIST_UPDATED_AT] }

    /** Package names of other caller-id apps the user chose to hide. */
    val hiddenOtherApps: Flow<Set<String>> = context.settingsStore.data.map { prefs -> prefs[HIDDEN_OTHER_APPS].orEmpty() }

    /** Whether to show caller cards (default on). */
    val showCallerCards: Flow<Boolean> = context.settingsStore.data.map { prefs -> prefs[SHOW_CALLER_CARDS] ?: true }

    /** Whether to show the call prompt (default on). */
    val callPromptEnabled: Flow<Boolean> = context.settingsStore.data.map { prefs -> prefs[CALL_PROMPT_ENABLED] ?: true }

    suspend fun setProtectionEnabled(enabled: Boolean) {
        context.settingsStore.edit { prefs -> prefs[PROTECTION_ENABLED] = enabled }
    }

    suspend fun setAiMode(mode: AiMode) {
        // Stored by constant name, so renaming a constant makes old stored values read back as
        // AiMode.Default.
        context.settingsStore.edit { prefs -> prefs[AI_MODE] = mode.name }
    }

    /** Record that the AI list was just applied (epoch millis). */
    suspend fun setAiListUpdatedAt(at: Long) {
        context.settingsStore.edit { prefs -> prefs[AI_LIST_UPDATED_AT] = at }
    }

    /** Add [packageName] to the set of hidden other caller-id apps. */
    suspend fun hideOtherApp(packageName: String) {
        // Reading and writing inside one edit keeps concurrent hides from losing entries. Adding a
        // name already present leaves the set unchanged.
        context.settingsStore.edit { prefs -> prefs[HIDDEN_OTHER_APPS] = prefs[HIDDEN_OTHER_APPS].orEmpty() + packageName }
    }

    suspend fun setShowCallerCards(enabled: Boolean) {
        context.settingsStore.edit { prefs -> prefs[SHOW_CALLER_CARDS] = enabled }
    }

    suspend fun setCallPromptEnabled(enabled: Boolean) {
        context.settingsStore.edit { prefs -> prefs[CALL_PROMPT_ENABLED] = enabled }
    }

    /** Remember the last caller's number and when it rang. */
    suspend fun recordLastCaller(canonicalNumber: String, at: Long) {
        // Both keys are written in one edit, so a reader never sees a new number paired with the
        // previous time.
        context.settingsStore.edit { prefs ->
            prefs[LAST_CALLER_NUMBER] = canonicalNumber
            prefs[LAST_CALLER_AT] = at
        }
    }

    /** The most recently remembered caller as (number, epoch millis), or null. */
    suspend fun lastCaller(): Pair<String, Long>? {
        // One snapshot is read, so the number and the time come from the same stored state.
        val prefs = context.settingsStore.data.first()
        val number = prefs[LAST_CALLER_NUMBER] ?: return null
        // A number without a time is paired with 0, the epoch, so it looks as old as possible.
        return number to (prefs[LAST_CALLER_AT] ?: 0L)
    }

    /**
     * ISO-3166 region used to canonicalize local-format numbers. The stored
     * override wins; otherwise the device's region is used.
     */
    suspend fun regionCode(): String =
        context.settingsStore.data.first()[COUNTRY_OVERRIDE] ?: deviceRegionCode()

    /**
     * The SIM card's country, else the network country, then the device locale's
     * country, else [UNKNOWN_REGION].
     */
    private fun deviceRegionCode(): String {
        // If this is null, only the locale's country is tried.
        val telephony = context.getSystemService(TelephonyManager::class.java)
        val candidates = listOf(
            telephony?.simCountryIso,
            telephony?.networkCountryIso,
            Locale.getDefault().country,
        )
        // Empty or blank values count as missing. The first usable one is upper-cased, so "us"
        // becomes "US".
        return candidates.firstOrNull { !it.isNullOrBlank() }?.uppercase() ?: UNKNOWN_REGION
    }

    internal companion object {
        /**
         * These key strings are what is stored on disk. Changing one drops the value saved under
         * the old string.
         */
        val PROTECTION_ENABLED = booleanPreferencesKey("protection_enabled")

        // User-chosen country (ISO-3166 code).
        val COUNTRY_OVERRIDE = stringPreferencesKey("country_override")

        val CALL_PROMPT_ENABLED = booleanPreferencesKey("call_prompt_enabled")

        val AI_MODE = stringPreferencesKey("ai_mode")
        val SHOW_CALLER_CARDS = booleanPreferencesKey("show_caller_cards")
        val HIDDEN_OTHER_APPS = stringSetPreferencesKey("hidden_other_caller_id_apps")
        val AI_LIST_UPDATED_AT = longPreferencesKey("ai_list_updated_at")

        // Last caller that rang (number + when).
        val LAST_CALLER_NUMBER = stringPreferencesKey("last_caller_number")
        val LAST_CALLER_AT = longPreferencesKey("last_caller_at")

        // Region code used when none can be determined.
        const val UNKNOWN_REGION = "ZZ"
    }
}
