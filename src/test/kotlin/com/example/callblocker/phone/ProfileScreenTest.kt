/*
 * Edits the signed-in profile through MainActivity's UI and checks the change on the backend. The
 * account is registered and verified through the API before launch, so the Settings tab already
 * shows its email. Clicking the email opens the profile form, and the save is confirmed by polling
 * account.profile() rather than the screen.
 */
package com.example.callblocker.phone

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.callblocker.appContainer
import com.example.callblocker.stubs.AndroidHttpStack
import com.example.callblocker.stubs.AndroidKeyStoreStub
import com.example.callblocker.stubs.BackendStub
import com.example.callblocker.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun loadsTheProfileAndSavesAnEdit() {
        val account = ApplicationProvider.getApplicationContext<Application>().appContainer.account
        runBlocking {
            account.register("ada@example.com", "secret123")
            account.verifyEmail("ada@example.com", backend.lastCode("ada@example.com")!!, "secret123")
        }
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Settings").performClick()
        // The email can appear in more than one node; the first is clicked.
        rule.onAllNodesWithText("ada@example.com")[0].performClick()
        // Waits for the Name field, which appears once the form has loaded.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Name").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Name").performTextInput("Ada")
        // performScrollTo comes first because Save may lie outside the visible part of the
        // scrolling form, and the click needs it on screen.
        rule.onNodeWithText("Save").performScrollTo().performClick()
        // Each poll lets Compose go idle and then fetches the profile, succeeding once displayName
        // is Ada.
        rule.waitUntil(5_000) { rule.waitForIdle(); runBlocking { account.profile() }.displayName == "Ada" }
    }

    companion object {
        lateinit var backend: BackendStub

        /**
         * The same once-per-class setup as the other phone tests: key store, HTTP stack and
         * backend URL.
         */
        @BeforeClass @JvmStatic fun backend() {
            AndroidKeyStoreStub.install()
            AndroidHttpStack.install()
            backend = BackendStub().start()
            System.setProperty("callblocker.api", backend.baseUrl)
        }
    }
}
