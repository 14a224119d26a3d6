package com.example.callblocker.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Disk cache of cardholders' photos by E.164 number. An empty file records "this number has no
 * photo", so it is not asked for again.
 */
class CallerPhotoCache(context: Context) {
    private val dir = File(context.cacheDir, "caller_photos")

    sealed class Entry {
        class Photo(val bytes: ByteArray) : Entry()
        object NoPhoto : Entry()
    }

    suspend fun get(number: String): Entry? = withContext(Dispatchers.IO) {
        val file = File(dir, number)
        when {
            !file.exists() -> null
            file.length() == 0L -> Entry.NoPhoto
            else -> Entry.Photo(file.readBytes())
        }
    }

    /** [bytes] null records that [number] has no photo. */
    suspend fun put(number: String, bytes: ByteArray?) = withContext(Dispatchers.IO) {
        dir.mkdirs()
        File(dir, number).writeBytes(bytes ?: ByteArray(0))
    }

    suspend fun clear() = withContext(Dispatchers.IO) {
        dir.deleteRecursively()
    }
}
