package com.example.callblocker.data

/** What a cardholder shows to the people they call. */
data class CallerCard(
    val displayName: String,
    val city: String,
    val verified: Boolean,
    val photo: ByteArray?,
    val theme: CardTheme,
    val style: CardStyle,
)
