/*
 * Draws one screening-history row: the event's time and, only for qualifying events, an overflow
 * button that opens a one-item report menu. Whether the menu is open is remembered locally in the
 * row and changed only by the button, the menu's dismiss request and the menu item. The item
 * closes the menu, then hands the caller's number to the supplied report callback.
 */
package com.example.callblocker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource

import com.example.callblocker.R
import com.example.callblocker.data.ScreeningEventEntity
import com.example.callblocker.domain.DecisionReason

@Composable
internal fun HistoryItemContent(
    time: String,
    event: ScreeningEventEntity,
    onReportAi: ((String) -> Unit)?
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text(text = time, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // A number counts only if it starts with "+": "+15551234" passes, while "5551234" or a
        // null number gives null.
        val callerNumber = event.number?.takeIf { it.startsWith("+") }
        // The menu appears only with a callback, a "+" number and a reason other than AI_LISTED,
        // so passing null for onReportAi hides it everywhere.
        if (onReportAi != null && callerNumber != null && event.reason != DecisionReason.AI_LISTED) {
            // This state lives inside the if branch, so it is dropped and starts closed again
            // whenever the row stops qualifying.
            var reportMenuExpanded by remember { mutableStateOf(false) }
            // Wrapping the button and the menu together anchors the dropdown at the button's
            // position.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { reportMenuExpanded = true }) {
                    Icon(
                        imageVector = Icons.Default.MoreVert,
                        contentDescription = stringResource(R.string.history_report_ai)
                    )
                }
                DropdownMenu(
                    expanded = reportMenuExpanded,
                    onDismissRequest = { reportMenuExpanded = false },
                    content = { HistoryItemMenuContent(
                        onReportAi = onReportAi,
                        callerNumber = callerNumber,
                        setMenuExpanded = { reportMenuExpanded = it }
                    ) }
                )
            }
        }
    }
}

/** The report menu of a history entry: reports the caller to the AI list. */
@Composable
private fun HistoryItemMenuContent(onReportAi: (String) -> Unit, callerNumber: String, setMenuExpanded: (Boolean) -> Unit) {
    // The menu is closed before the callback runs, so it does not stay open while the report is
    // handled.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.history_report_ai)) },
        onClick = {
            setMenuExpanded(false)
            onReportAi(callerNumber)
        },
    )
}
