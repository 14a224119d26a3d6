package com.example.callblocker.account

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.example.callblocker.appContainer
import com.example.callblocker.data.AiNumberEntity
import com.example.callblocker.data.AppDatabase
import com.example.callblocker.data.BackupConflict
import com.example.callblocker.data.CardStyle
import com.example.callblocker.data.CardTheme
import com.example.callblocker.data.PhotoProcessor
import com.example.callblocker.data.UnreadablePhoto
import com.example.callblocker.data.UpdateFailed
import com.example.callblocker.data.remote.ApiException
import com.example.callblocker.data.remote.Crypto
import com.example.callblocker.domain.RuleType
import com.example.callblocker.stubs.AndroidHttpStack
import com.example.callblocker.stubs.AndroidKeyStoreStub
import com.example.callblocker.stubs.BackendStub
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Account, backup, caller cards, reports, AI list and updates through the app's container against [BackendStub]. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountBackendTest {
    /**
     * Read when each test instance is created, which happens after startBackend has pointed the
     * API at the stub.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val container = context.appContainer
    private val account = container.account

    @Before fun stubs() {
        AndroidKeyStoreStub.install()
        AndroidHttpStack.install()
    }

    /**
     * Verifies with the newest code the stub holds for that address. Afterwards the account counts
     * as signed in.
     */
    private suspend fun signUp(email: String) {
        account.register(email, PASSWORD)
        account.verifyEmail(email, stub.lastCode(email)!!, PASSWORD)
    }

    /**
     * Wraps the suspend block in runBlocking so assertThrows sees the exception, then returns it
     * for checks on code or message.
     */
    private fun <T : Throwable> fails(type: Class<T>, block: suspend () -> Unit): T =
        assertThrows(type) { runBlocking { block() } }

    @Test fun signUpVerifyAndSignInUnverified() = runBlocking {
        signUp("ann@example.com")
        assertTrue(account.isSignedIn.first())
        assertEquals("ann@example.com", account.account.first()?.email)
        // This address is registered but never verified, so sign-in is refused with
        // email_not_verified.
        account.register("bob@example.com", PASSWORD)
        assertEquals("email_not_verified", fails(ApiException::class.java) { account.signIn("bob@example.com", PASSWORD) }.code)
        // Tokens are stored through Crypto: a round trip gives the text back, a damaged one gives null.
        val sealed = Crypto.encrypt("token")
        assertNotEquals("token", sealed)
        assertEquals("token", Crypto.decrypt(sealed))
        assertNull(Crypto.decrypt("AAAA$sealed"))
    }

    @Test fun expiredAccessIsRefreshedOnceAndRefusedRefreshSignsOut() = runBlocking {
        signUp("cat@example.com")
        stub.expireAccessTokens()
        // With access expired, the call still goes through after one refresh. It returns 1, then 2
        // for the same number.
        assertEquals(1, account.reportAiNumber("+14155550201"))
        assertEquals(2, account.reportAiNumber("+14155550201")) // the rotated pair was stored
        // A password reset revokes every session, so the refresh is refused.
        account.requestPasswordReset("cat@example.com")
        account.confirmPasswordReset("cat@example.com", stub.lastCode("cat@example.com")!!, "another-password")
        assertEquals("signed_out", fails(ApiException::class.java) { account.reportAiNumber("+14155550201") }.code)
        assertFalse(account.isSignedIn.first())
    }

    @Test fun reportsFeedTheAiListWhichIsReplacedInOneGo() = runBlocking {
        signUp("dan@example.com")
        listOf("+14155550301", "+14155550301", "+14155550302").forEach { account.reportAiNumber(it) }
        // A local entry inserted before the refresh is gone after it, so the list is replaced, not
        // merged.
        AppDatabase.build(context).aiNumberDao().insertAll(listOf(AiNumberEntity("+14155550399", 9)))
        val start = System.currentTimeMillis()
        container.aiList.refresh()
        assertNull(container.aiList.reportsFor("+14155550399"))
        // Two reports of the first number and one of the second give counts of 2 and 1.
        assertEquals(2, container.aiList.reportsFor("+14155550301"))
        assertEquals(1, container.aiList.reportsFor("+14155550302"))
        assertTrue(container.settings.aiListUpdatedAt.first()!! >= start)
    }

    @Test fun backUpConflictAndRestore() = runBlocking {
        signUp("eve@example.com")
        container.rules.saveRule("+14155550401", "Spam", RuleType.BLOCK, "US")
        // The first backup gives revision 1. Backing up again from base 0 then conflicts and
        // carries the server copy.
        assertEquals(1L, account.backUp())
        container.rules.saveRule("+14155550402", null, RuleType.TRUST, "US")
        val conflict = fails(BackupConflict::class.java) { account.backUp(baseRevision = 0) }
        assertEquals(1L, conflict.server.revision)
        assertEquals(1, account.restore(conflict.server))
        // Restoring that copy keeps only the rule it holds, so the TRUST rule added later is gone.
        assertEquals(listOf("+14155550401" to "Spam"), container.rules.snapshot().rules.map { it.canonicalNumber to it.label })
    }

    @Test fun callerCardAndPhotos() = runBlocking {
        signUp("fay@example.com")
        account.updateProfile("Fay", null, "Oslo", "NO", "+4741234567", true, CardTheme.OCEAN, CardStyle.SPOTLIGHT)
        val profile = account.uploadPhoto(JPEG)
        assertTrue(profile.hasPhoto)
        assertArrayEquals(JPEG, account.photo(profile))
        val card = account.callerCard("+4741234567")!!
        assertEquals(listOf("Fay", "Oslo", true, CardTheme.OCEAN, CardStyle.SPOTLIGHT), listOf(card.displayName, card.city, card.verified, card.theme, card.style))
        assertArrayEquals(JPEG, card.photo)
        // A lookup by another number gives no card, and callerPhotos keeps only numbers that have
        // a photo.
        assertNull(account.callerCard("+4741234568"))
        assertEquals(setOf("+4741234567"), account.callerPhotos(listOf("+4741234567", "+4741234568")).keys)
    }

    @Test fun photoIsScaledToJpegAndUnreadableIsRefused() = runBlocking {
        val picked = File(context.cacheDir, "picked.png")
        picked.outputStream().use { Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val jpeg = PhotoProcessor.prepare(context.contentResolver, Uri.fromFile(picked))
        val decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // The 2000×1000 image is scaled to 512×256, keeping its 2:1 ratio. The second byte shows
        // the output is JPEG, not the picked PNG.
        assertEquals(listOf(512, 256, 0xD8), listOf(decoded.width, decoded.height, jpeg[1].toInt() and 0xFF))
        picked.writeText("not an image")
        fails(UnreadablePhoto::class.java) { PhotoProcessor.prepare(context.contentResolver, Uri.fromFile(picked)) }
        Unit
    }

    @Test fun updateCheckDownloadAndInstall() = runBlocking {
        val updater = container.updater
        val installed = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        // Installed version 1 against the stub's 2 makes check return the update. At version 2 it
        // returns null.
        installed.longVersionCode = 1
        val update = updater.check()!!
        assertEquals(2, update.versionCode)
        // A wrong checksum fails with the message "checksum" and leaves no file in the updates
        // cache.
        assertEquals("checksum", fails(UpdateFailed::class.java) { updater.download(update.copy(sha256 = "0".repeat(64))) {} }.message)
        assertEquals(0, File(context.cacheDir, "updates").list()!!.size)
        val progress = mutableListOf<Float>()
        val apk = updater.download(update) { progress += it }
        assertArrayEquals(release.readBytes(), apk.readBytes())
        // Progress ends at exactly 1.
        assertEquals(1f, progress.last())
        val install = updater.installIntent(apk)
        assertEquals(Intent.ACTION_VIEW to "com.example.callblocker.fileprovider", install.action to install.data?.authority)
        installed.longVersionCode = 2
        assertNull(updater.check())
    }

    companion object {
        private const val PASSWORD = "correct-horse"
        private val JPEG = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)
        private val release = File.createTempFile("release", ".apk").apply {
            // 200,000 varied bytes, so the downloaded file is compared byte for byte.
            writeBytes(ByteArray(200_000) { (it * 31 + it / 7).toByte() })
            deleteOnExit()
        }
        private lateinit var stub: BackendStub

        // Before the app (and so its container) is created for the first test.
        @BeforeClass @JvmStatic fun startBackend() {
            // One stub serves every test in the class, so each test signs up with its own address.
            stub = BackendStub(release).start()
            System.setProperty("callblocker.api", stub.baseUrl)
        }

        @AfterClass @JvmStatic fun stopBackend() {
            stub.stop()
            // Cleared so the property does not outlive the stopped stub.
            System.clearProperty("callblocker.api")
        }
    }
}
