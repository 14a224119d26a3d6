/*
 * Stand-in for the device's URL wiring, for tests and the start command: on Android, http URLs open
 * through the platform's OkHttp (com.android.okhttp, which android-all ships), while under Robolectric
 * they get the JVM's own HttpURLConnection, which refuses PATCH (ApiClient's `PATCH me`).
 * [install] routes http URLs to the platform's handler, as on a device.
 */
package com.example.callblocker.stubs

import java.net.URL
import java.net.URLStreamHandler

object AndroidHttpStack {
    fun install() {
        try {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "http") null
                else Class.forName("com.android.okhttp.HttpHandler").getDeclaredConstructor().newInstance() as URLStreamHandler
            }
        } catch (_: Error) {
            // Already installed in this JVM: the factory can be set only once.
        }
    }
}
