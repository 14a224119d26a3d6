/*
 * Shows a card saying another caller ID app is present, with a two-step path to that app's
 * settings. The primary button only sets showSteps. The dialog after the Surface reads that flag,
 * and only its confirm button clears it and calls onOpenSettings. The card's secondary button
 * calls onDismiss directly. rememberSaveable holds showSteps, so an open dialog survives
 * recreation such as rotation.
 */
package com.example.callblocker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.callblocker.R
import com.example.callblocker.data.OtherCallerIdApp

/**
 * Status card about another caller ID app. The primary action first shows a
 * dialog with steps, whose confirm button opens that app's settings.
 */
@Composable
fun OtherCallerIdCard(
    app: OtherCallerIdApp,
    onOpenSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    var showSteps by rememberSaveable { mutableStateOf(false) }
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = scheme.tertiaryContainer,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusAvatar(
                    icon = rememberVectorPainter(Icons.Default.Info),
                    contentColor = scheme.tertiary,
                    containerColor = scheme.onTertiary,
                )
                // The title and the detail text below both insert app.label into their format
                // strings.
                Text(
                    stringResource(R.string.other_app_title, app.label),
                    modifier = Modifier.padding(start = 12.dp),
                    color = scheme.onTertiaryContainer,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            Text(
                stringResource(R.string.other_app_detail, app.label),
                color = scheme.onTertiaryContainer,
                style = MaterialTheme.typography.bodyMedium
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // This only opens the dialog and never calls onOpenSettings, so the user always
                // sees the steps before leaving the app.
                Button(onClick = { showSteps = true }) {
                    // With maxLines = 1 and softWrap = false, a long translation is clipped rather
                    // than wrapped onto a second line.
                    Text(
                        stringResource(R.string.other_app_open_settings),
                        maxLines = 1,
                        softWrap = false,
                    )
                }
                // Dismissing the card skips the dialog and goes straight to the caller's
                // onDismiss.
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.other_app_dismiss))
                }
            }
        }
    }
    // The dialog sits outside the Surface, but AlertDialog draws in its own window, so it does not
    // change the card's layout.
    if (showSteps) {
        // Confirm clears the flag before calling onOpenSettings, so the dialog is gone when the
        // user comes back. Back, an outside tap and the dismiss button only close the dialog and
        // never call onDismiss, so the card stays.
        AlertDialog(
            onDismissRequest = { showSteps = false },
            title = { Text(stringResource(R.string.other_app_steps_title, app.label)) },
            text = { Text(stringResource(R.string.other_app_steps, app.label)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        showSteps = false
                        onOpenSettings()
                    },
                    content = { OpenSettingsLabel(app) },
                )
            },
            dismissButton = {
                TextButton(onClick = { showSteps = false }) {
                    // This uses the same string as the card's dismiss button, but here it only
                    // closes the dialog.
                    Text(stringResource(R.string.other_app_dismiss))
                }
            },
        )
    }
}
