package com.example.callblocker.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Label of one photo sheet option.
internal class SheetOptionLabel(
    private val label: String,
    private val tint: Color,
) {
    @Composable
    operator fun invoke() {
        // Only the text colour follows tint. Size and style come from the theme.
        Text(label, color = tint)
    }
}
