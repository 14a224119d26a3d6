/*
 * Shows a confirmation label as text in the theme's error colour, as content inside a row-scoped
 * button.
 */
package com.example.callblocker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ConfirmButtonLabel(
    confirmLabel: String
) {
    Text(confirmLabel, color = MaterialTheme.colorScheme.error)
}
