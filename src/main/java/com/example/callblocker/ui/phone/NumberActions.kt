package com.example.callblocker.ui.phone

import androidx.compose.ui.graphics.ImageBitmap

/** What the Phone section can do with a number; supplied by the main screen. */
class NumberActions(
    val state: (String) -> BlockState,
    val onUnblock: (String) -> Unit,
    val onAllow: (String) -> Unit,
    val onBlock: (String) -> Unit,
    val onAddContact: (String?) -> Unit,
    val onExistingContact: (String) -> Unit,
    val onReport: (String) -> Unit,
    val photoFor: (String) -> ImageBitmap?,
)
