package com.example.callblocker.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cache of the profile photo on disk, stored together with the version it was written for, so
 * [read] only serves it when the requested version matches the stored one.
 */
class ProfilePhotoCache(context: Context) {
    /**
     * The photo and its version live in filesDir, while the camera capture below lives in
     * cacheDir.
     */
    private val file = File(context.filesDir, "profile_photo.jpg")
    private val versionFile = File(context.filesDir, "profile_photo.version")

    /** Where a camera capture is written; its directory is created up front. */
    val captureFile = File(context.cacheDir, "camera/capture.jpg").apply { parentFile?.mkdirs() }

    suspend fun read(version: String?): ByteArray? = withContext(Dispatchers.IO) {
        // A null version matches only when no version file exists; any stored version never
        // matches null.
        if (versionFile.takeIf { it.exists() }?.readText() == version && file.exists()) file.readBytes() else null
    }

    suspend fun write(bytes: ByteArray, version: String) = withContext(Dispatchers.IO) {
        file.writeBytes(bytes)
        versionFile.writeText(version)
    }

    suspend fun clear() = withContext(Dispatchers.IO) {
        file.delete()
        versionFile.delete()
        // The pending camera capture is dropped too.
        captureFile.delete()
    }
}
