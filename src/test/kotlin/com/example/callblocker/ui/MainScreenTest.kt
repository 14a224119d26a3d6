/*
 * Robolectric Compose tests that click through MainActivity's tabs, with a local BackendStub
 * serving the app's API. Each test acts in the UI, then polls the app container's flows (rules,
 * history, settings) until the change is stored, then waits for the UI to show it. So each
 * assertion covers both persistence and display. The companion starts the backend and sets
 * "callblocker.api" once per class, before the rule launches any activity. Labels come from string
 * resources through the activity, so they match its locale.
 */
package com.example.callblocker.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.callblocker.R
import com.example.callblocker.appContainer
import com.example.callblocker.data.AppDatabase
import com.example.callblocker.data.ScreeningEventEntity
import com.example.callblocker.domain.Decision
import com.example.callblocker.domain.DecisionReason
import com.example.callblocker.stubs.AndroidKeyStoreStub
import com.example.callblocker.stubs.BackendStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Home, Numbers, History and Settings tabs of MainActivity, against the real container. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class MainScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, not a stored value: it is re-read from the current activity on each use, so it
     * still resolves after settingsSwitchPersists recreates the activity.
     */
    private val container get() = compose.activity.appContainer

    private fun text(id: Int, vararg args: Any) = compose.activity.getString(id, *args)
    /**
     * Only clickable nodes with the label match, so a plain text with the same words can't make
     * onNode find two nodes and fail.
     */
    private fun tab(id: Int) = compose.onNode(hasText(text(id)) and hasClickAction()).performClick()
    /**
     * With substring, a label that is only part of a node's text matches, as with a number the UI
     * shows formatted.
     */
    private fun shown(label: String, substring: Boolean = false) = shown(hasText(label, substring))
    /**
     * onAllNodes gives an empty list rather than failing when nothing matches yet; waitUntil
     * throws if the matcher still finds no node after 5000 ms.
     */
    private fun shown(matcher: SemanticsMatcher) = compose.waitUntil(5_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Runs a suspending check, such as Flow.first(), in runBlocking on every poll, because
     * waitUntil takes a plain lambda.
     */
    private fun until(condition: suspend () -> Boolean) = compose.waitUntil(5_000) { runBlocking { condition() } }

    @Test fun homeQuickBlockSetsHiddenNumbers() {
        tab(R.string.tab_home)
        compose.onNodeWithText(text(R.string.quick_hidden)).performClick()
        // The active rule set may be null, so only an explicit true passes.
        until { container.rules.activeRuleSet.first()?.blockHidden == true }
        shown(hasText(text(R.string.quick_hidden)) and isOn())
    }

    @Test fun numbersAddsValidRuleMarksInvalidAndRemoves() {
        tab(R.string.tab_numbers)
        compose.onAllNodes(hasText(text(R.string.action_add_number)) and hasClickAction()).onFirst().performClick()
        val field = compose.onAllNodes(hasSetTextAction()).onFirst()
        // "12" is too short to be accepted, so saving it must show the invalid message and store
        // nothing.
        field.performTextInput("12")
        compose.onNodeWithText(text(R.string.action_save)).performClick()
        shown(text(R.string.msg_invalid))

        // The same field node is cleared and reused for the valid number.
        field.performTextClearance()
        field.performTextInput("+14155550123")
        compose.onNodeWithText(text(R.string.action_save)).performClick()
        until { container.rules.activeRules.first().any { it.canonicalNumber == "+14155550123" } }
        shown("555-0123", substring = true)

        compose.onNodeWithContentDescription(text(R.string.action_remove)).performClick()
        // The first click is on the icon found by its content description; the second is on the
        // text with the same label, which confirms the removal.
        compose.onNodeWithText(text(R.string.action_remove)).performClick()
        until { container.rules.activeRules.first().isEmpty() }
        shown(text(R.string.rules_empty_title))
    }

    @Test fun historyReportsSignedOutAndClears() {
        runBlocking {
            // Seeded through the container, not the UI, under the guest rule set, with the current
            // time so the event falls in the "today" group.
            container.history.record(
                ScreeningEventEntity(0, AppDatabase.GUEST_RULE_SET_ID, "+14155550199", System.currentTimeMillis(), Decision.REJECT, DecisionReason.STRICT_MODE, null),
            )
        }
        tab(R.string.tab_history)
        shown(text(R.string.reason_strict))
        compose.onNodeWithText(text(R.string.history_today)).assertExists()
        compose.onNodeWithContentDescription(text(R.string.history_report_ai)).performClick()
        // No one signs in during this test, so reporting must ask for sign-in.
        compose.onNodeWithText(text(R.string.history_report_ai)).performClick()
        shown(text(R.string.report_needs_sign_in))

        compose.onNodeWithContentDescription(text(R.string.action_clear)).performClick()
        compose.onNodeWithText(text(R.string.action_clear)).performClick()
        until { container.history.count().first() == 0 }
        shown(text(R.string.history_empty_title))
    }

    @Test fun settingsSwitchPersists() {
        tab(R.string.tab_settings)
        // The switch must start on; one click turns it off.
        compose.onNodeWithText(text(R.string.setting_call_prompt)).assertIsOn().performClick()
        until { !container.settings.callPromptEnabled.first() }
        // Recreating the activity drops in-memory UI state, so the later isOff check can only pass
        // if the setting was stored.
        compose.activityRule.scenario.recreate()
        tab(R.string.tab_settings)
        shown(hasText(text(R.string.setting_call_prompt)) and isOff())
    }

    companion object {
        private lateinit var stub: BackendStub

        /**
         * BeforeClass runs before the rule launches MainActivity, so the property is set before
         * the first activity starts.
         */
        @BeforeClass @JvmStatic fun startBackend() {
            AndroidKeyStoreStub.install()
            stub = BackendStub().start()
            System.setProperty("callblocker.api", stub.baseUrl)
        }

        /**
         * Shuts the server down once after the last test of the class.
         */
        @AfterClass @JvmStatic fun stopBackend() = stub.stop()
    }
}
