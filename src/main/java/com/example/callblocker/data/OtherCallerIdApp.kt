/*
 * Pairs an installed, enabled app's package name with the display label that PackageManager
 * reports for it.
 */
package com.example.callblocker.data

data class OtherCallerIdApp(
    val packageName: String,
    val label: String,
)
