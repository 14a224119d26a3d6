/*
 * Tests the container's callerCards overlay and PostCallActivity by counting the ComposeView
 * windows added to the shadow window manager. The first test checks the overlay permission gate,
 * the timeout and dismissal by tap. The second signs in a cardholder through a local backend and
 * expects their card after a post-call intent and during screening, but not for another number.
 * The test drives the main looper by hand, so a card is removed only when the test advances the
 * looper's clock.
 */
package com.example.callblocker.screening

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowManager
import androidx.compose.ui.platform.ComposeView
import androidx.test.core.app.ApplicationProvider
import com.example.callblocker.appContainer
import com.example.callblocker.data.CallerCard
import com.example.callblocker.data.CardStyle
import com.example.callblocker.data.CardTheme
import com.example.callblocker.stubs.AndroidHttpStack
import com.example.callblocker.stubs.AndroidKeyStoreStub
import com.example.callblocker.stubs.BackendStub
import com.example.callblocker.ui.PostCallActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Caller cards drawn over other apps, through the container's overlay and PostCallActivity. */
@RunWith(RobolectricTestRunner::class)
class CallerCardOverlayTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val container = app.appContainer
    /**
     * Robolectric's shadow of the window manager records every view added, and cards() filters
     * that list.
     */
    private val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))

    // The overlay's windows (activities add theirs too).
    private fun cards() = windows.views.filterIsInstance<ComposeView>()

    /**
     * Installed before each test rather than once per class.
     */
    @Before fun keystore() = AndroidKeyStoreStub.install()

    @Test fun cardIsShownOnlyWithOverlayPermissionUntilTimeoutOrTap() {
        val card = CallerCard("Ann", "Oslo", true, null, CardTheme.GOLD, CardStyle.CLASSIC)
        ShadowSettings.setCanDrawOverlays(false)
        // Without overlay permission, show adds no window.
        container.callerCards.show(card, "+4741234567")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, cards().size)

        ShadowSettings.setCanDrawOverlays(true)
        container.callerCards.preview(card)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, cards().size)
        // Ten seconds on the main looper's clock is enough for the card's timeout to remove it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(0, cards().size)

        container.callerCards.preview(card)
        shadowOf(Looper.getMainLooper()).idle()
        val view = cards().single()
        // A DOWN followed by an UP at the view's centre forms a tap, which dismisses the card.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.width / 2f, view.height / 2f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, cards().size)
    }

    @Test fun cardholdersGetTheirCardWhileRingingAndAfterTheCall() {
        ShadowSettings.setCanDrawOverlays(true)
        runBlocking {
            container.account.register("ann@example.com", PASSWORD)
            container.account.verifyEmail("ann@example.com", stub.lastCode("ann@example.com")!!, PASSWORD)
            // The profile's number matches the calls below; true and COMPACT are passed as the
            // card settings.
            container.account.updateProfile("Ann", null, "Oslo", "NO", "+4741234567", true, CardTheme.OCEAN, CardStyle.COMPACT)
        }
        // Builds PostCallActivity with the telecom post-call action and a tel: handle, as the
        // system would send them after a call.
        fun afterCall(number: String) = Robolectric.buildActivity(
            PostCallActivity::class.java,
            Intent("android.telecom.action.POST_CALL").putExtra("android.telecom.extra.HANDLE", Uri.fromParts("tel", number, null)),
        ).setup().get()

        val other = afterCall("+4741234568")
        // Another number gets no card and the activity finishes; takeIf keeps await polling until
        // it has finished.
        await { other.isFinishing.takeIf { it } }
        assertEquals(0, cards().size)
        afterCall("+4741234567")
        await { cards().singleOrNull() }
        // Lets the post-call card time out, so the next await can only be satisfied by the card
        // shown while ringing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

        // The ringing call is allowed and still shows its card.
        assertFalse(screen("+4741234567").disallowCall)
        await { cards().singleOrNull() }
    }

    companion object {
        private const val PASSWORD = "correct-horse"
        private lateinit var stub: BackendStub

        @BeforeClass @JvmStatic fun startBackend() {
            AndroidHttpStack.install()
            stub = BackendStub().start()
            System.setProperty("callblocker.api", stub.baseUrl)
        }

        /**
         * Stops the backend and clears its property, so later test classes start without either.
         */
        @AfterClass @JvmStatic fun stopBackend() {
            stub.stop()
            System.clearProperty("callblocker.api")
        }
    }
}
