/*
 * Groups a toggle's title, detail, icon painter, checked and enabled flags, and its change
 * callback.
 */
package com.example.callblocker.ui

import androidx.compose.ui.graphics.painter.Painter

internal class QuickOption(
    val title: String,
    val detail: String,
    val painter: Painter,
    val checked: Boolean,
    val enabled: Boolean,
    val onChange: (Boolean) -> Unit
)
