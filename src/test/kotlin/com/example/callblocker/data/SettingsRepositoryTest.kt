/*
 * Checks SettingsRepository against the real preferences DataStore under Robolectric. An empty
 * store must yield fixed defaults, and every setter's value must be read back, through its flow
 * or, for the last caller, through a suspend call. Each flow is sampled once with first() inside
 * runBlocking, so each assertion sees the value stored at that moment rather than waiting for
 * later emissions.
 */
package com.example.callblocker.data

import android.app.Application
import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.example.callblocker.domain.AiMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Built on the same application context that clear() uses for settingsStore, so both act on
     * one store and the repository needs no reset of its own.
     */
    private val settings = SettingsRepository(context)

    // The store is a process-wide singleton: start every test from an empty one.
    @Before fun clear() = runBlocking { context.settingsStore.edit { it.clear() }; Unit }

    @Test fun defaults() = runBlocking {
        // Defaults on an empty store are protection on, AI mode WARN, no list timestamp, no hidden
        // apps and no recorded last caller.
        assertEquals(true, settings.protectionEnabled.first())
        assertEquals(AiMode.WARN, settings.aiMode.first())
        assertNull(settings.aiListUpdatedAt.first())
        assertEquals(emptySet<String>(), settings.hiddenOtherApps.first())
        assertNull(settings.lastCaller())
    }

    @Test fun writesAreReadBack() = runBlocking {
        settings.setProtectionEnabled(false)
        settings.setAiMode(AiMode.BLOCK)
        settings.setAiListUpdatedAt(5_000)
        settings.hideOtherApp("com.a")
        // A second call adds to the set rather than replacing it, as the two-element assertion
        // below shows.
        settings.hideOtherApp("com.b")
        settings.recordLastCaller("+14155551234", 7_000)
        assertEquals(false, settings.protectionEnabled.first())
        assertEquals(AiMode.BLOCK, settings.aiMode.first())
        assertEquals(5_000L, settings.aiListUpdatedAt.first())
        assertEquals(setOf("com.a", "com.b"), settings.hiddenOtherApps.first())
        // The last caller comes back as the number paired with the timestamp given to
        // recordLastCaller, here 7000 as a Long.
        assertEquals("+14155551234" to 7_000L, settings.lastCaller())
        // Writes a name that matches no AiMode straight into the store under the repository's own
        // key. Reading it must fall back to WARN instead of throwing.
        context.settingsStore.edit { it[SettingsRepository.AI_MODE] = "LOUD" }
        assertEquals(AiMode.WARN, settings.aiMode.first())
    }
}
