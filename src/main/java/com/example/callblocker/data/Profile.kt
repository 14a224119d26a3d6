package com.example.callblocker.data

import java.time.LocalDate

/** The account's profile as the server holds it. */
data class Profile(
    val email: String,
    val displayName: String,
    val dateOfBirth: LocalDate?,
    val city: String,
    val country: String,
    val hasPhoto: Boolean,
    val photoUpdatedAt: String,
    val callerNumber: String,
    val callerCardEnabled: Boolean,
    val cardTheme: CardTheme,
    val cardStyle: CardStyle,
) {
    /** Version the cached photo is keyed by: it changes whenever the photo does. */
    val photoVersion: String get() = photoUpdatedAt
}
