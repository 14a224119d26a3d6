/*
 * The start command (README: mvn -B -Pstart test): Robolectric creates CallBlockerApp and launches
 * MainActivity, with the backend stand-in running and the device stand-ins registered, saves a
 * screenshot of the first screen to target/start-screen.png and prints the screen's text.
 */
package com.example.callblocker

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.CallLog
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.callblocker.stubs.AndroidHttpStack
import com.example.callblocker.stubs.AndroidKeyStoreStub
import com.example.callblocker.stubs.BackendStub
import com.example.callblocker.stubs.CallLogProviderStub
import com.example.callblocker.stubs.ContactsProviderStub
import com.example.callblocker.ui.MainActivity
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes view.draw produce real pixels, which the screenshot below needs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Permissions are granted before launch, so MainActivity finds them already held.
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS)
        // The providers are registered before launch so the first screen's queries find one
        // contact and one incoming call, received a minute ago.
        ContactsProviderStub.install("Alice Example" to "+14155550101")
        CallLogProviderStub.install().add("+14155550199", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 60_000)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waiting for Compose to go idle lets the screenshot and printed text show the settled
        // first screen.
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap matches the laid-out decor view, and drawing it captures the whole
            // window.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The "screenshot" system property overrides the output path. PNG is lossless, so the
            // quality of 100 has no effect.
            val png = File(System.getProperty("screenshot", "target/start-screen.png"))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${png.absolutePath}")
        }
        // Every semantics node that carries text is collected, and each of its strings is printed
        // on its own line.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it) }
    }

    companion object {
        /**
         * This runs once before the test, so the key store, URL handler and backend exist before
         * Robolectric creates the app. The backend's URL is published as the system property
         * callblocker.api.
         */
        @BeforeClass
        @JvmStatic
        fun standIns() {
            AndroidKeyStoreStub.install()
            AndroidHttpStack.install()
            val backend = BackendStub().start()
            System.setProperty("callblocker.api", backend.baseUrl)
            println("Backend stand-in: ${backend.baseUrl}")
        }
    }
}
