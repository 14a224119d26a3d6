/*
 * UI tests of MainActivity's phone tab under Robolectric. Call log and contacts content come from
 * provider stubs, and a local BackendStub handles account calls. Each test grants only the
 * permissions it relies on, launches the activity, then polls the Compose tree or the app
 * container until the expected effect appears: a saved rule, a counted report, no call intent, or
 * photo badges that follow sign-in. The companion's setup runs once per class, so the URL is set
 * before any activity launches.
 */
package com.example.callblocker.phone

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.provider.CallLog.Calls
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.callblocker.appContainer
import com.example.callblocker.data.CardStyle
import com.example.callblocker.data.CardTheme
import com.example.callblocker.stubs.AndroidHttpStack
import com.example.callblocker.stubs.AndroidKeyStoreStub
import com.example.callblocker.stubs.BackendStub
import com.example.callblocker.stubs.CallLogProviderStub
import com.example.callblocker.stubs.ContactsProviderStub
import com.example.callblocker.ui.MainActivity
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
        // Both read permissions are granted so both lists can be queried; the entry named Bob
        // carries the current time.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS)
        CallLogProviderStub.install().add("+14155550123", Calls.INCOMING_TYPE, System.currentTimeMillis(), name = "Bob")
        ContactsProviderStub.install("Ada Lovelace" to "+14155550188")
        ActivityScenario.launch(MainActivity::class.java)

        rule.waitUntil(5_000) { rule.onAllNodesWithText("Bob").fetchSemanticsNodes().isNotEmpty() }
        // Opens the overflow menu of the first row, which is found by its content description.
        rule.onAllNodesWithContentDescription("More")[0].performClick()
        rule.onNodeWithText("Block number").performClick()
        // The rule is checked in the repository rather than on screen. waitForIdle lets the
        // click's work run between polls.
        rule.waitUntil(5_000) { rule.waitForIdle(); runBlocking { app.appContainer.rules.isBlocked("+14155550123") } }

        // Switches to the Contacts tab and waits for the seeded contact.
        rule.onNodeWithText("Contacts").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Ada Lovelace").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun reportsANationalNumberAndCallsOnlyWithCallPermission() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        // The call log holds a national-format number with no country code, which is expected to
        // reach the backend as +17205550133.
        CallLogProviderStub.install().add("(720) 555-0133", Calls.INCOMING_TYPE, System.currentTimeMillis())
        val account = app.appContainer.account
        runBlocking {
            // The account is registered and verified through its API before launch, so the
            // activity starts signed in.
            account.register("ada@example.com", "secret123")
            account.verifyEmail("ada@example.com", backend.lastCode("ada@example.com")!!, "secret123")
        }
        val scenario = ActivityScenario.launch(MainActivity::class.java)

        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("More").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("More")[0].performClick()
        rule.onNodeWithText("Report to AI").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Report sent.").fetchSemanticsNodes().isNotEmpty() }
        // Reporting the same E.164 number again returns 2, which shows that the tap above reached
        // the backend in normalized form.
        assertEquals(2, runBlocking { account.reportAiNumber("+17205550133") }) // the stand-in counted the first

        // Without CALL_PHONE the call button asks for it; denied, no call is placed.
        rule.onAllNodesWithContentDescription("Call")[0].performClick()
        // Answers the pending permission request as denied, by handing the activity the request
        // code and permissions that the shadow recorded.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        rule.waitForIdle()
        // generateSequence drains every started-activity intent until it gets null, and none of
        // them may be ACTION_CALL.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.action == Intent.ACTION_CALL })
    }

    @Test fun showsCardholderPhotosOnlyWhileSignedIn() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        CallLogProviderStub.install().add("+4741234567", Calls.INCOMING_TYPE, System.currentTimeMillis())
        // An 8 by 8 bitmap compressed to JPEG at quality 90 gives a small, valid image for
        // uploadPhoto.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val account = app.appContainer.account
        runBlocking {
            account.register("fay@example.com", "secret123")
            account.verifyEmail("fay@example.com", backend.lastCode("fay@example.com")!!, "secret123")
            // The profile's phone number matches the call log entry, so that row is one whose
            // photo the tab can show.
            account.updateProfile("Fay", null, "Oslo", "NO", "+4741234567", true, CardTheme.OCEAN, CardStyle.CLASSIC)
            account.uploadPhoto(jpeg.toByteArray())
        }
        ActivityScenario.launch(MainActivity::class.java)

        // The photo set follows the visible numbers after a 500 ms debounce on the main looper's clock.
        val badges = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); rule.onAllNodesWithContentDescription("Uses Call Blocker").fetchSemanticsNodes() }
        rule.waitUntil(5_000) { badges().isNotEmpty() }
        // Signing out while the activity runs must remove the badges without a relaunch.
        runBlocking { account.signOut() }
        rule.waitUntil(5_000) { badges().isEmpty() }
    }

    companion object {
        lateinit var backend: BackendStub

        @BeforeClass @JvmStatic fun backend() {
            AndroidKeyStoreStub.install()
            // AndroidHttpStack is installed here as well, which AuthScreenTest does not do.
            AndroidHttpStack.install()
            backend = BackendStub().start()
            System.setProperty("callblocker.api", backend.baseUrl)
        }
    }
}
