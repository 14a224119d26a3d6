package com.example.callblocker.data

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Turns a picked or captured image into the JPEG that is uploaded as the profile photo. */
object PhotoProcessor {
    private const val MAX_SIDE = 512
    private const val QUALITY = 85

    /** Decodes [uri], scales it down to at most [MAX_SIDE] px a side and encodes it as JPEG.
     *  Throws [UnreadablePhoto] when the image can't be read. */
    suspend fun prepare(resolver: ContentResolver, uri: Uri): ByteArray = withContext(Dispatchers.IO) {
        val source = runCatching { resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }
            .getOrNull() ?: throw UnreadablePhoto()
        val scale = MAX_SIDE.toFloat() / max(source.width, source.height)
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(source, (source.width * scale).roundToInt(), (source.height * scale).roundToInt(), true)
        } else {
            source
        }
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }.toByteArray()
    }
}
