package com.example.callblocker.data

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

/**
 * Detects third-party CallerID / spam-blocker apps that are installed on the device.
 */
object OtherCallerIdApps {

    /**
     * Known CallerID / spam-blocker packages.
     */
    private val KNOWN = listOf(
        "com.truecaller",
        "com.callapp.contacts",
        "com.eyecon.global",
        "com.hiya.star",
        "gogolook.callgogolook2",
        "com.syncme.syncmeapp",
    )

    /** Returns the installed (and enabled) ones among [KNOWN]. */
    fun installed(context: Context): List<OtherCallerIdApp> {
        val pm = context.packageManager
        // Results keep the order of KNOWN; the list is empty when none are installed.
        return KNOWN.mapNotNull { pkg ->
            try {
                val info = pm.getApplicationInfo(pkg, 0)
                // Disabled apps are skipped, so only active ones are reported.
                if (!info.enabled) return@mapNotNull null
                OtherCallerIdApp(pkg, pm.getApplicationLabel(info).toString())
            } catch (e: PackageManager.NameNotFoundException) {
                // The package isn't installed or isn't visible to this app, so it is dropped
                // without failing the rest.
                null
            }
        }
    }

    /** App Info page for [packageName]. */
    fun settingsIntent(packageName: String): Intent =
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
