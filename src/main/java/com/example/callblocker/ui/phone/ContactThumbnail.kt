/*
 * Converts a dp size to pixels using the display density, then asks the content resolver for a
 * square thumbnail of the photo URI as a Compose bitmap.
 */
package com.example.callblocker.ui.phone

import android.content.Context
import android.net.Uri
import android.util.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Loads a small device-contact photo thumbnail. Returns null on any failure. */
fun loadContactThumbnail(size: Float, context: Context, photoUri: String): ImageBitmap? =
    try {
        // For example, size 40 at density 2.5 gives 100 px, and toInt drops any fraction.
        val px = (size * context.resources.displayMetrics.density).toInt()
        context.contentResolver.loadThumbnail(Uri.parse(photoUri), Size(px, px), null)
            .asImageBitmap()
    } catch (t: Throwable) {
        // Catching Throwable makes an unparsable URI, a missing photo or a decode error all return
        // null instead of propagating.
        null
    }
