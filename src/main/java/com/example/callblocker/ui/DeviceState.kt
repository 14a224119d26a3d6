package com.example.callblocker.ui

import com.example.callblocker.data.OtherCallerIdApp

/**
 * Defaults assume the role is available and notifications are allowed. Everything else starts out
 * not granted, not held, or empty.
 */
data class DeviceState(
    /** True when the call-screening role is available on this device. */
    val roleAvailable: Boolean = true,
    /** True when the app currently holds the call-screening role. */
    val roleHeld: Boolean = false,
    val contactsGranted: Boolean = false,
    val regionCode: String = "",
    val notificationsAllowed: Boolean = true,
    /** True when this package currently may display over other apps. */
    val overlayAllowed: Boolean = false,
    /** Other caller-ID apps found on the device. */
    val otherCallerIdApps: List<OtherCallerIdApp> = emptyList(),
)
