package com.example.callblocker

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A plain Application keeps the app's own Application class out, so only the resource ids are
 * exercised.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ResourcesTest {
    @Test
    fun theCommittedIdsResolveToTheAppsResources() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        assertEquals("Call Blocker", res.getString(R.string.app_name))
        // The first 3 picks the plural form and the second 3 fills in its number.
        assertEquals("3 rules restored.", res.getQuantityString(R.plurals.restore_done, 3, 3))
        assertNotNull(res.getDrawable(R.drawable.ic_block, null))
    }
}
