/*
 * Shows an update prompt whose buttons and dismissal depend on whether the update is required and
 * whether a download is running. The caller passes progress as null when idle or as a fraction
 * while downloading, plus an optional error string resource id. The dialog only reads these values
 * and reports clicks through onUpdate and onLater.
 */
package com.example.callblocker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.callblocker.R
import com.example.callblocker.data.AppUpdate
import java.util.Locale

@Composable
fun UpdateDialog(
    update: AppUpdate,
    progress: Float?,
    error: Int?,
    onUpdate: () -> Unit,
    onLater: () -> Unit
) {
    // Back press and outside taps call onLater only for optional updates with no download running,
    // so a required update or an active download keeps the dialog open.
    AlertDialog(
        onDismissRequest = {
            if (!update.required && progress == null) onLater()
        },
        confirmButton = {
            TextButton(onClick = onUpdate, enabled = progress == null) {
                Text(stringResource(R.string.update_now))
            }
        },
        dismissButton = {
            if (!update.required) {
                // The Later button is left out entirely for required updates, and both buttons are
                // disabled while progress is non-null.
                TextButton(onClick = onLater, enabled = progress == null) {
                    Text(stringResource(R.string.update_later))
                }
            }
        },
        title = { Text(stringResource(R.string.update_title, update.versionName)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    stringResource(
                        if (update.required) R.string.update_required else R.string.update_detail
                    )
                )
                // Notes appear only when they contain non-whitespace text.
                if (update.notes.isNotBlank()) {
                    Text(
                        text = update.notes,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Progress is read as a 0 to 1 fraction, so 0.427 shows 42 because toInt
                // truncates. A sizeBytes of 5242880 shows 5.0 MiB, and Locale.US keeps the decimal
                // point.
                progress?.let {
                    LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth())
                    Text(
                        text = stringResource(
                            R.string.update_downloading,
                            (it * 100).toInt(),
                            String.format(Locale.US, "%.1f", update.sizeBytes / (1024f * 1024f))
                        ),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The error is resolved here as a string resource, so it must hold a valid
                // resource id.
                error?.let {
                    Text(
                        text = stringResource(it),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    )
}
