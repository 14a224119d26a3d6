/*
 * Renders a quick-block settings section as a two-column grid of toggle tiles for unknown callers,
 * hidden numbers, international calls and, in some states, telemarketing. QuickBlockSection turns
 * the passed QuickBlockState and region code into a list of QuickOption values, then lays them out
 * two per row, each drawn by QuickTile. Changes leave only through the callback lambdas, so the
 * caller owns the real settings and must pass updated state back for a tile to flip. The only
 * state held here is a saved flag that shows a confirmation dialog before unknown-caller blocking
 * is turned on.
 */
package com.example.callblocker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.callblocker.R

/**
 * The state parameter supplies each tile's checked value. Each callback receives the new requested
 * value, except that turning unknown callers on goes through the dialog first.
 */
@Composable
fun QuickBlockSection(
    state: QuickBlockState,
    regionCode: String,
    onUnknownChange: (Boolean) -> Unit,
    onHiddenChange: (Boolean) -> Unit,
    onInternationalChange: (Boolean) -> Unit,
    onTelemarketingChange: (Boolean) -> Unit
) {
    // rememberSaveable keeps the dialog open across configuration changes such as rotation,
    // instead of silently dropping a pending confirmation.
    var confirmingUnknown by rememberSaveable { mutableStateOf(false) }
    // A null result selects the fallback detail text for the international tile and can disable
    // it.
    val country = countryName(regionCode)
    // Rebuilt on each recomposition. List order sets grid position, so the first two options share
    // the top row.
    val options = buildList {
        add(
            QuickOption(
                title = stringResource(R.string.quick_unknown),
                detail = stringResource(R.string.quick_unknown_detail),
                painter = androidx.compose.ui.graphics.vector.rememberVectorPainter(Icons.Default.Person),
                checked = state.unknownCallers,
                enabled = true,
                // Turning unknown-caller blocking on asks for confirmation first
                onChange = { value ->
                    if (value) confirmingUnknown = true
                    else onUnknownChange(false)
                }
            )
        )
        add(
            QuickOption(
                title = stringResource(R.string.quick_hidden),
                detail = stringResource(R.string.quick_hidden_detail),
                painter = androidx.compose.ui.graphics.vector.rememberVectorPainter(Icons.Default.Lock),
                checked = state.hiddenNumbers,
                enabled = true,
                onChange = onHiddenChange
            )
        )
        // With a country name the detail uses the formatted string; without one it uses the
        // separate unknown-region string.
        add(
            QuickOption(
                title = stringResource(R.string.quick_international),
                detail = country?.let {
                    stringResource(R.string.quick_international_detail, it)
                } ?: stringResource(R.string.quick_international_unknown),
                painter = androidx.compose.ui.graphics.vector.rememberVectorPainter(Icons.Default.Place),
                checked = state.international,
                enabled = country != null || state.international,
                onChange = onInternationalChange
            )
        )
        // Shown when available, or when already on even if no longer available, so an active
        // setting stays visible and can be switched off. The list therefore has three or four
        // options.
        if (state.telemarketingAvailable || state.telemarketing) {
            add(
                QuickOption(
                    title = stringResource(R.string.quick_telemarketing),
                    detail = stringResource(R.string.quick_telemarketing_detail),
                    painter = androidx.compose.ui.graphics.vector.rememberVectorPainter(Icons.Default.Phone),
                    checked = state.telemarketing,
                    enabled = true,
                    onChange = onTelemarketingChange
                )
            )
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Column {
            SectionHeader(title = stringResource(R.string.section_quick_block))
            Text(
                stringResource(R.string.quick_block_detail),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Three options give rows of 2 and 1; four give two rows of 2.
        options.chunked(2).forEach { rowOptions ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowOptions.forEach { option ->
                    QuickTile(option = option, modifier = Modifier.weight(1f))
                }
                // The spacer takes the empty half so a lone tile keeps half the width instead of
                // stretching across the row.
                if (rowOptions.size == 1) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }

    // Confirming reports true to the caller. Dismissing clears the flag, and the unknown setting
    // stays as it was.
    if (confirmingUnknown) {
        ConfirmDialog(
            title = stringResource(R.string.quick_unknown),
            detail = stringResource(R.string.quick_unknown_warning),
            confirmLabel = stringResource(R.string.action_turn_on),
            onConfirm = {
                onUnknownChange(true)
            },
            onDismiss = { confirmingUnknown = false }
        )
    }
}

/**
 * Draws one option as a card with an icon badge, a display-only switch, a title and a detail text.
 * Its colors follow the checked state.
 */
@Composable
private fun QuickTile(
    option: QuickOption,
    modifier: Modifier = Modifier
) {
    // The whole card is the click target: toggleable passes the negated checked value to
    // option.onChange, and Role.Switch exposes the card as a switch to accessibility services.
    // When the option is disabled, taps are ignored.
    Surface(
        modifier = modifier.toggleable(
            value = option.checked,
            enabled = option.enabled,
            role = Role.Switch,
            onValueChange = option.onChange
        ),
        shape = MaterialTheme.shapes.medium,
        color = if (option.checked) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            MaterialTheme.colorScheme.surfaceContainerLow
        },
        contentColor = if (option.checked) {
            MaterialTheme.colorScheme.onPrimaryContainer
        } else {
            MaterialTheme.colorScheme.onSurface
        },
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        Column(
            modifier = Modifier.padding(14.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                StatusAvatar(
                    icon = option.painter,
                    containerColor = if (option.checked) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.surfaceContainerHighest
                    },
                    contentColor = if (option.checked) {
                        MaterialTheme.colorScheme.onPrimary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
                // Pushes the switch to the trailing edge of the header row.
                Spacer(Modifier.weight(1f))
                // A null onCheckedChange means the switch takes no clicks itself. It only mirrors
                // the option, so the card's toggleable is the single handler.
                Switch(
                    checked = option.checked,
                    onCheckedChange = null,
                    enabled = option.enabled
                )
            }
            Spacer(Modifier.height(10.dp))
            // One line with an ellipsis keeps long titles from growing the tile.
            Text(
                option.title,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // minLines = 2 keeps tiles in a row closer in height when one detail is short. Text
            // beyond three lines is cut off because no overflow is set.
            Text(
                option.detail,
                color = if (option.checked) {
                    MaterialTheme.colorScheme.onPrimaryContainer
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodySmall,
                maxLines = 3,
                minLines = 2
            )
        }
    }
}
