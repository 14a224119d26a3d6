package com.example.callblocker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ConfirmButtonLabel(
    private val confirmLabel: String
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(confirmLabel, color = MaterialTheme.colorScheme.error)
    }
}
