package com.example.callblocker.phone

import android.Manifest
import android.app.Application
import android.provider.CallLog.Calls
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.callblocker.appContainer
import com.example.callblocker.stubs.BackendStub
import com.example.callblocker.stubs.CallLogProviderStub
import com.example.callblocker.stubs.ContactsProviderStub
import com.example.callblocker.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneTabTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun listsCallLogAndContactsAndBlocksARecentNumber() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS)
        CallLogProviderStub.install().add("+14155550123", Calls.INCOMING_TYPE, System.currentTimeMillis(), name = "Bob")
        ContactsProviderStub.install("Ada Lovelace" to "+14155550188")
        ActivityScenario.launch(MainActivity::class.java)

        rule.waitUntil(5_000) { rule.onAllNodesWithText("Bob").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("More")[0].performClick()
        rule.onNodeWithText("Block number").performClick()
        rule.waitUntil(5_000) { rule.waitForIdle(); runBlocking { app.appContainer.rules.isBlocked("+14155550123") } }

        rule.onNodeWithText("Contacts").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Ada Lovelace").fetchSemanticsNodes().isNotEmpty() }
    }

    companion object {
        @BeforeClass @JvmStatic fun backend() {
            System.setProperty("callblocker.api", BackendStub().start().baseUrl)
        }
    }
}
