/*
 * Checks the server for a newer release, downloads it into the cache while hashing it, and builds
 * the intents that install it. The expected order is check(), then download() with the AppUpdate
 * it returned, then canInstall(): if true, start installIntent() with the file; if false, send the
 * user to allowInstallIntent() first. A download that fails, or whose SHA-256 differs from the
 * server's value, is deleted before UpdateFailed is thrown, so download() returns only a verified
 * file.
 */
package com.example.callblocker.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.example.callblocker.data.remote.ApiClient
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Finds a newer release, downloads and verifies it, and hands it to the package installer. */
class AppUpdater(private val context: Context, private val api: ApiClient) {

    /** The newest release when it is newer than the installed one, else null. */
    suspend fun check(): AppUpdate? {
        // Each field is read with an opt getter, which gives a default value for a missing field
        // rather than failing.
        val json = api.request("GET", "app/latest")
        val update = AppUpdate(
            versionCode = json.optInt("version_code"),
            versionName = json.optString("version_name"),
            notes = json.optString("notes"),
            sizeBytes = json.optLong("size_bytes"),
            sha256 = json.optString("sha256"),
            downloadUrl = json.optString("download_url"),
            required = json.optBoolean("required"),
        )
        val installed = PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0),
        )
        // Only a strictly higher version code counts as an update. Example: with 41 installed, a
        // server code of 42 returns the update and a code of 41 returns null.
        return update.takeIf { it.versionCode > installed }
    }

    /** Streams the release into the cache, reporting progress as a fraction, and checks its SHA-256. */
    suspend fun download(update: AppUpdate, onProgress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
        // The file is named by version code, so downloading the same release again overwrites the
        // earlier file.
        val file = File(context.cacheDir, "updates/update-${update.versionCode}.apk")
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            file.parentFile?.mkdirs()
            val connection = URL(update.downloadUrl).openConnection() as HttpURLConnection
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("http_${connection.responseCode}")
                // Prefers the Content-Length header and falls back to the size the server
                // announced. Progress example: after the first 64 KiB of a 1 MiB file it reports
                // 65536 / 1048576 = 0.0625. The cap at 1 keeps a too-small announced size from
                // reporting more than 100%.
                val total = connection.contentLengthLong.takeIf { it > 0 } ?: update.sizeBytes
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var done = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            // Each chunk is hashed as it is written, so the file is never read
                            // back to be verified.
                            digest.update(buffer, 0, read)
                            done += read
                            onProgress((done.toFloat() / total).coerceAtMost(1f))
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            // Removes any partial file. The caller gets UpdateFailed carrying the IO message, or
            // "network" when there is none.
            file.delete()
            throw UpdateFailed(e.message ?: "network")
        }
        // Lower-case hex, two digits per byte, compared case-insensitively so an upper-case sha256
        // from the server also matches.
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        if (!hash.equals(update.sha256, ignoreCase = true)) {
            file.delete()
            throw UpdateFailed("checksum")
        }
        file
    }

    fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    /**
     * The authority must match a FileProvider declared for this app whose paths cover
     * cacheDir/updates, or getUriForFile throws IllegalArgumentException. The read grant lets the
     * package installer open the content URI.
     */
    fun installIntent(apk: File): Intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk),
            "application/vnd.android.package-archive",
        )
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    /** The system screen where the user lets this app install packages. */
    fun allowInstallIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
}
