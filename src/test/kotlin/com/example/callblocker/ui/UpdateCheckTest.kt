/*
 * Robolectric Compose test of the update offer against a BackendStub that serves a temporary file
 * as its release. The app offers that release on start. The test puts the offer off, marks the
 * release as required on the stub, and then runs the check again from Settings. The second offer
 * must show the required notice and no way to put it off.
 */
package com.example.callblocker.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.callblocker.R
import com.example.callblocker.stubs.AndroidKeyStoreStub
import com.example.callblocker.stubs.BackendStub
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The update offer: on start and from Settings' "check for updates", with the backend stand-in's release. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class UpdateCheckTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int, vararg args: Any) = compose.activity.getString(id, *args)
    /**
     * Waits up to 10 s for the title built with "1.1.0", the version name BackendStub uses by
     * default.
     */
    private fun offered() = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text(R.string.update_title, "1.1.0"))).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun checkForUpdatesOffersTheRelease() {
        offered()
        // Dismisses the offer shown on start, so the Settings tab can be reached.
        compose.onNodeWithText(text(R.string.update_later)).performClick()
        // The stub reads this flag anew on every app/latest request, so only the next check sees
        // the release as required.
        stub.releaseRequired = true
        compose.onNode(hasText(text(R.string.tab_settings)) and hasClickAction()).performClick()
        compose.onNodeWithText("1.0").assertExists() // the installed version, from the manifest
        compose.onNodeWithText(text(R.string.update_check)).performClick()
        offered()
        // A required release can't be put off.
        compose.onNodeWithText(text(R.string.update_required)).assertExists()
        compose.onNodeWithText(text(R.string.update_later)).assertDoesNotExist()
    }

    companion object {
        private lateinit var stub: BackendStub

        @BeforeClass @JvmStatic fun startBackend() {
            AndroidKeyStoreStub.install()
            // The stub only serves the file if it exists as a file, and hashes whatever it holds;
            // the content itself does not matter. deleteOnExit removes it when the JVM ends.
            val release = File.createTempFile("release", ".apk").apply { writeBytes(ByteArray(2048) { it.toByte() }); deleteOnExit() }
            // Every other argument is left at its default, so the release has version code 2 and
            // the name "1.1.0" that offered() looks for.
            stub = BackendStub(release).start()
            System.setProperty("callblocker.api", stub.baseUrl)
        }

        @AfterClass @JvmStatic fun stopBackend() = stub.stop()
    }
}
