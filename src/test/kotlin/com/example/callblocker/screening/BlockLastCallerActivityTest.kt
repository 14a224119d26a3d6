/*
 * Tests BlockLastCallerActivity by building it the way the launcher starts it and reading the
 * toast it shows. The last caller lives in the settings repository, so each case first records a
 * caller, then checks the message and the rule store.
 */
package com.example.callblocker.screening

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.callblocker.R
import com.example.callblocker.appContainer
import com.example.callblocker.ui.BlockLastCallerActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The "block last caller" shortcut, started as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class BlockLastCallerActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val container = app.appContainer

    /**
     * Toasts are reset first so that the text read afterwards comes from this launch. setup runs
     * the activity through create, start and resume.
     */
    private fun toast(): String {
        ShadowToast.reset()
        Robolectric.buildActivity(BlockLastCallerActivity::class.java).setup()
        return await { ShadowToast.getTextOfLatestToast() }
    }

    @Test fun blocksTheCallerOfTheLastDayOnce() {
        val number = "+14155550140"
        assertEquals(app.getString(R.string.last_caller_none), toast())
        // 25 hours ago is 90,000,000 ms back, past a one-day window, so the message still says
        // there is no last caller.
        runBlocking { container.settings.recordLastCaller(number, System.currentTimeMillis() - 25 * 3_600_000L) }
        assertEquals(app.getString(R.string.last_caller_none), toast())

        runBlocking { container.settings.recordLastCaller(number, System.currentTimeMillis()) }
        // A fresh caller is blocked and the rule is saved. A second launch finds the rule and
        // reports the caller as already blocked.
        assertEquals(app.getString(R.string.last_caller_blocked, display(number)), toast())
        assertTrue(runBlocking { container.rules.isBlocked(number) })
        assertEquals(app.getString(R.string.last_caller_already, display(number)), toast())
    }
}
