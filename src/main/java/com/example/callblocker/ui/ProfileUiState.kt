package com.example.callblocker.ui

import androidx.compose.ui.graphics.ImageBitmap

import com.example.callblocker.data.Profile

/**
 * UI state of the user's editable profile.
 */
data class ProfileUiState(
    val profile: Profile? = null,
    val photo: ImageBitmap? = null,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val photoBusy: Boolean = false,
    val error: UiText? = null,
)
