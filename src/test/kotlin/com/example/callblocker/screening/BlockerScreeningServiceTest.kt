/*
 * Screens calls through the screen helper, which hands numbers to BlockerScreeningService. The
 * app's own container is used, so rules, settings, history and notifications are the real ones.
 * Tests set rules and settings first, then check the disallowCall flag for each call and, where
 * relevant, the history rows or notifications that the service posts. Notification actions are
 * fired through their PendingIntents, and effects that complete later are polled with await.
 */
package com.example.callblocker.screening

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.telecom.Connection
import androidx.test.core.app.ApplicationProvider
import com.example.callblocker.R
import com.example.callblocker.appContainer
import com.example.callblocker.data.AiNumberEntity
import com.example.callblocker.data.AppDatabase
import com.example.callblocker.domain.AiMode
import com.example.callblocker.domain.DecisionReason
import com.example.callblocker.domain.RuleType
import com.example.callblocker.stubs.ContactsProviderStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Calls screened through BlockerScreeningService as telecom hands them over, with the app's own container. */
@RunWith(RobolectricTestRunner::class)
class BlockerScreeningServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val container = app.appContainer
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // The settings store outlives each test's app: start from known values (this also opens the stores).
    @Before fun settings() = runBlocking {
        container.settings.setProtectionEnabled(true)
        container.settings.setAiMode(AiMode.WARN)
        container.settings.setCallPromptEnabled(true)
        container.rules.lookup(null)
        Unit
    }

    /**
     * A null number stands for a hidden caller, as the HIDDEN_NUMBER row below shows.
     */
    private fun rejected(number: String?) = screen(number).disallowCall

    private fun notifications(): List<Notification> =
        shadowOf(notificationManager).allNotifications

    /**
     * Finds an action by its title text; actions can be null, hence orEmpty.
     */
    private fun Notification.action(title: Int) = actions.orEmpty().firstOrNull { it.title == app.getString(title) }

    /**
     * Takes the current list of recent history events once.
     */
    private fun history() = runBlocking { container.history.recent().first() }

    @Test fun rulesDecideAndRejectionsAreRecorded() {
        runBlocking {
            container.rules.saveRule("+14155550100", null, RuleType.BLOCK, "US")
            container.rules.saveRule("+14155550101", null, RuleType.TRUST, "US")
            container.rules.setBlockHidden(true)
            container.rules.setStrictMode(true)
        }
        // READ_CONTACTS is granted so strict mode can tell the saved contact Ann apart from other
        // callers.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        ContactsProviderStub.install("Ann" to "+14155550102")

        assertTrue(rejected("+14155550100"))
        assertFalse(rejected("+14155550101")) // trusted, even in strict mode
        assertFalse(rejected("+14155550102")) // a saved contact
        assertTrue(rejected("+14155550103")) // strict mode: not a contact
        assertTrue(rejected(null)) // hidden, with hidden blocking on
        // Only the three rejections are recorded; the two allowed calls add nothing. The list is
        // polled until it has exactly three rows, as recording may finish after screen returns.
        val events = await { history().takeIf { it.size == 3 } }
        assertEquals(
            setOf(DecisionReason.BLOCKED to "+14155550100", DecisionReason.STRICT_MODE to "+14155550103", DecisionReason.HIDDEN_NUMBER to null),
            events.map { it.reason to it.number }.toSet(),
        )
    }

    @Test fun protectionOffAllowsEverything() {
        runBlocking {
            container.rules.saveRule("+14155550110", null, RuleType.BLOCK, "US")
            container.rules.setBlockHidden(true)
            container.settings.setProtectionEnabled(false)
        }
        // With protection off, even a blocked number and a hidden caller are allowed.
        assertFalse(rejected("+14155550110"))
        assertFalse(rejected(null))
    }

    @Test fun unknownCallerIsPromptedThenBlockedAndUndone() {
        val number = "+14155550120"
        assertFalse(rejected(number))
        // An allowed unknown caller gets a prompt notification and becomes the recorded last
        // caller.
        val prompt = await { notifications().firstOrNull() }
        assertEquals(number, runBlocking { container.settings.lastCaller() }?.first)

        // Firing the Block action saves a rule and replaces the prompt with a notification
        // offering Undo. Firing Undo removes the rule and clears every notification.
        prompt.action(R.string.call_prompt_block)!!.actionIntent.send()
        val undo = await { notifications().firstNotNullOfOrNull { it.action(R.string.call_prompt_undo) } }
        assertTrue(runBlocking { container.rules.isBlocked(number) })
        undo.actionIntent.send()
        // takeIf turns false into null, so await keeps polling until the list is empty.
        await { notifications().isEmpty().takeIf { it } }
        assertFalse(runBlocking { container.rules.isBlocked(number) })
    }

    @Test fun aiListedAndSpoofedCallersAreWarnedOrBlockedPerMode() {
        // Writes straight into the AI list table, with a count of 7 reports, through a database
        // built on the same application.
        runBlocking { AppDatabase.build(app).aiNumberDao().insertAll(listOf(AiNumberEntity("+14155550130", 7))) }
        // Waits for the first notification and reads its body text.
        val warning = { await { notifications().firstOrNull() }.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

        assertFalse(rejected("+14155550130"))
        // The warning text uses the plural resource, with 7 as both the quantity and a format
        // argument.
        assertEquals(app.resources.getQuantityString(R.plurals.ai_warning_reports, 7, display("+14155550130"), 7), warning())
        // Clears the first warning so that the next read returns the spoof warning.
        notificationManager.cancelAll()
        // A failed verification status marks the call as spoofed; in WARN mode the call is still
        // allowed.
        assertFalse(screen("+14155550131", Connection.VERIFICATION_STATUS_FAILED).disallowCall)
        assertEquals(app.getString(R.string.ai_warning_spoofed, display("+14155550131")), warning())

        // In BLOCK mode both the listed caller and the spoofed caller are rejected.
        runBlocking { container.settings.setAiMode(AiMode.BLOCK) }
        assertTrue(rejected("+14155550130"))
        assertTrue(screen("+14155550131", Connection.VERIFICATION_STATUS_FAILED).disallowCall)
    }
}
