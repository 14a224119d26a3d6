/*
 * Drives MainActivity's sign-up and sign-in screens against a local BackendStub. An account is
 * created, the emailed code is read from the backend and entered, and the test waits until the
 * account flow reports the new email. After signing out through the account object, it signs in
 * with a wrong password and expects the server's error text on screen.
 */
package com.example.callblocker.phone

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.callblocker.appContainer
import com.example.callblocker.stubs.AndroidKeyStoreStub
import com.example.callblocker.stubs.BackendStub
import com.example.callblocker.ui.MainActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthScreenTest {
    /**
     * The rule is empty because ActivityScenario starts the activity; the rule only finds nodes
     * and waits for them.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Polls for up to 5 seconds. fetchSemanticsNodes returns an empty list, rather than failing,
     * while the text is absent.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Narrows the match to clickable nodes, since the same label can also appear as plain text and
     * onNode fails when several nodes match.
     */
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction())

    @Test fun signUpWithTheEmailedCodeThenAWrongPasswordShowsTheServerError() {
        val account = ApplicationProvider.getApplicationContext<Application>().appContainer.account
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Settings").performClick()
        button("Sign in").performClick()
        rule.onNodeWithText("Create a new account").performClick()
        rule.onNodeWithText("Email").performTextInput("ada@example.com")
        rule.onNodeWithText("Password").performTextInput("secret123")
        button("Create account").performClick()
        waitFor("Check your email")
        // lastCode gives the code the backend recorded for that address; the !! fails the test if
        // no code was sent.
        rule.onNodeWithText("Code").performTextInput(backend.lastCode("ada@example.com")!!)
        rule.onNodeWithText("Verify").performClick()
        // waitForIdle lets pending compositions and effects run before each read of the account
        // flow's current value.
        rule.waitUntil(5_000) { rule.waitForIdle(); runBlocking { account.account.first() }?.email == "ada@example.com" }

        runBlocking { account.signOut() }
        waitFor("Sign in")
        button("Sign in").performClick()
        rule.onNodeWithText("Email").performTextInput("ada@example.com")
        rule.onNodeWithText("Password").performTextInput("wrong-password")
        button("Sign in").performClick()
        waitFor("Wrong email or password.")
    }

    companion object {
        lateinit var backend: BackendStub

        /**
         * Runs once, before any activity starts: AndroidKeyStoreStub is installed, the backend is
         * started, and its URL is put in the callblocker.api system property.
         */
        @BeforeClass @JvmStatic fun backend() {
            AndroidKeyStoreStub.install()
            backend = BackendStub().start()
            System.setProperty("callblocker.api", backend.baseUrl)
        }
    }
}
