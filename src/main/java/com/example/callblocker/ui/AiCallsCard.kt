/*
 * Renders a card for choosing the AiMode and showing how fresh the number list is. The card holds
 * no state of its own. The caller passes in the mode, the count of known numbers, the update time
 * and the refreshing flag, and receives the user's choices through onModeChange and onRefresh. A
 * tapped segment stays unselected until the caller recomposes the card with the new mode.
 */
package com.example.callblocker.ui

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.callblocker.R
import com.example.callblocker.domain.AiMode

@Composable
fun AiCallsCard(
    mode: AiMode,
    knownNumbers: Int,
    updatedAt: Long?,
    refreshing: Boolean,
    onModeChange: (AiMode) -> Unit,
    onRefresh: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = scheme.surfaceContainerLow,
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The avatar uses muted surface colours when the mode is OFF and tertiary colours
                // for WARN or BLOCK, so an active mode stands out at a glance.
                StatusAvatar(
                    icon = rememberVectorPainter(Icons.Default.Warning),
                    containerColor = if (mode == AiMode.OFF) scheme.surfaceContainerHighest else scheme.tertiaryContainer,
                    contentColor = if (mode == AiMode.OFF) scheme.onSurfaceVariant else scheme.onTertiaryContainer,
                )
                Column(modifier = Modifier.padding(start = 12.dp)) {
                    Text(
                        stringResource(R.string.ai_title),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        stringResource(
                            when (mode) {
                                AiMode.WARN -> R.string.ai_mode_warn_detail
                                AiMode.BLOCK -> R.string.ai_mode_block_detail
                                AiMode.OFF -> R.string.ai_mode_off_detail
                            },
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = scheme.onSurfaceVariant,
                    )
                }
            }
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // The order of these pairs sets the order of the segments. itemShape receives each
                // entry's index and a count of 3, matching the three pairs, so only the first and
                // last buttons get the outer rounded corners.
                listOf(
                    AiMode.WARN to R.string.ai_mode_warn,
                    AiMode.BLOCK to R.string.ai_mode_block,
                    AiMode.OFF to R.string.ai_mode_off,
                ).forEachIndexed { index, (value, label) ->
                    SegmentedButton(
                        selected = mode == value,
                        onClick = { onModeChange(value) },
                        shape = SegmentedButtonDefaults.itemShape(index, 3),
                        label = { Text(stringResource(label)) },
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null updatedAt leaves ago null, which shows the "never" text. Otherwise the
                // millisecond timestamp is turned into relative text measured from now. For
                // example, a time five minutes back gives text like "5 minutes ago".
                val ago = updatedAt?.let { DateUtils.getRelativeTimeSpanString(it).toString() }
                Text(
                    text = if (ago == null) {
                        stringResource(R.string.ai_list_never)
                    } else {
                        // knownNumbers is passed twice: once as the quantity that picks the plural
                        // form (in English, 1 selects the singular) and once as a format argument,
                        // followed by ago. The count appears only once a list time exists.
                        LocalContext.current.resources.getQuantityString(
                            R.plurals.ai_list_status,
                            knownNumbers,
                            knownNumbers,
                            ago,
                        )
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = scheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                )
                // While refreshing is true, the spinner replaces the update button, so onRefresh
                // cannot be tapped again until the caller clears the flag.
                if (refreshing) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    TextButton(onClick = onRefresh) {
                        Text(stringResource(R.string.ai_list_update))
                    }
                }
            }
        }
    }
}
