/*
 * Builds the home screen as one scrolling lazy list of sections: a status banner, an optional
 * warning about another caller ID app, rule counts, quick-block options, the AI lookup card, an
 * add-number action, a preview of recent calls and a footer note. HomeScreen keeps no state of its
 * own. Every value arrives as a parameter and every user action leaves through a callback, so the
 * caller owns protection, rules, history and AI settings and must feed the new values back in.
 * StatusBanner works out its colours, text and single action from the device role flags and the
 * protection switch.
 */
package com.example.callblocker.ui

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.callblocker.R
import com.example.callblocker.data.NumberRuleEntity
import com.example.callblocker.data.OtherCallerIdApp
import com.example.callblocker.data.ScreeningEventEntity
import com.example.callblocker.domain.AiMode
import com.example.callblocker.ui.theme.LocalStatusColors

/**
 * Emits its sections in the fixed order of the item calls below, which is the order they appear on
 * screen. Sections wrapped in a condition are left out entirely rather than shown empty.
 */
@Composable
fun HomeScreen(
    device: DeviceState,
    protectionOn: Boolean,
    rules: List<NumberRuleEntity>,
    history: List<ScreeningEventEntity>,
    blockedCount: Int,
    quickBlock: QuickBlockState,
    onSetUp: () -> Unit,
    onProtectionChange: (Boolean) -> Unit,
    onUnknownChange: (Boolean) -> Unit,
    onHiddenChange: (Boolean) -> Unit,
    onInternationalChange: (Boolean) -> Unit,
    onTelemarketingChange: (Boolean) -> Unit,
    aiMode: AiMode,
    aiCount: Int,
    aiTimestamp: Long?,
    aiRefreshing: Boolean,
    onAiModeChange: (AiMode) -> Unit,
    onAiRefresh: () -> Unit,
    app: OtherCallerIdApp?,
    onOpenOtherAppSettings: (String) -> Unit,
    onHideOtherApp: (String) -> Unit,
    onAddNumber: () -> Unit,
    onSeeHistory: () -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // 1. Hero status.
        item {
            StatusBanner(
                state = device,
                protectionOn = protectionOn,
                onSetUp = onSetUp,
                onProtectionChange = onProtectionChange,
            )
        }

        // 2. Conflict warning, if another caller ID app is present.
        if (app != null) {
            // The key carries the package name, so a different detected app counts as a new item
            // and does not reuse the old banner's state. Unkeyed items are tracked by position, so
            // adding or removing this banner shifts the positions of every later section.
            item(key = "other-${app.packageName}") {
                OtherAppBanner(
                    app = app,
                    onOpenSystemSettings = onOpenOtherAppSettings,
                    onDontTellMe = onHideOtherApp,
                )
            }
        }

        // 3. Blocking rule counts.
        item {
            // The blocked count from the caller is handed on as the rejected count.
            RuleSummary(rules = rules, rejectedCount = blockedCount)
        }

        // 4. Quick blocking options.
        item {
            ProtectionOptions(
                quickBlock = quickBlock,
                device = device,
                onUnknownChange = onUnknownChange,
                onHiddenChange = onHiddenChange,
                onInternationalChange = onInternationalChange,
                onTelemarketingChange = onTelemarketingChange,
            )
        }

        // 5. AI lookup mode and refresh.
        item {
            AiCallsCard(
                mode = aiMode,
                knownNumbers = aiCount,
                updatedAt = aiTimestamp,
                refreshing = aiRefreshing,
                onModeChange = onAiModeChange,
                onRefresh = onAiRefresh,
            )
        }

        // 6. The one primary action.
        item {
            AddNumberButton(onClick = onAddNumber)
        }

        // 7. Recent activity preview — first three entries of the history.
        if (history.isNotEmpty()) {
            // The header is added only alongside at least one row, so an empty history shows
            // neither a header nor a "see all" action.
            item { RecentHeader(onSeeHistory = onSeeHistory) }
            // Takes the first three entries in the order the caller supplies, so these are the
            // newest only if history is sorted newest first. A shorter list is taken whole: with
            // two events, two rows appear.
            val newest = history.take(3)
            // The "recent-" prefix keeps these keys apart from the "other-" banner key. Keys must
            // be unique within the list, so two events with the same id would be rejected as
            // duplicate keys.
            items(items = newest, key = { "recent-${it.id}" }) { event ->
                RecentEventRow(event = event, state = device)
            }
        }

        // 8. Footer.
        item { OfflineFooter() }
    }
}

/**
 * Has three looks: role held and protecting, role held but paused, and role not held. The title,
 * detail text and button are chosen separately from those same flags.
 */
@Composable
private fun StatusBanner(
    state: DeviceState,
    protectionOn: Boolean,
    onSetUp: () -> Unit,
    onProtectionChange: (Boolean) -> Unit,
) {
    val status = LocalStatusColors.current
    val scheme = MaterialTheme.colorScheme
    // Background, content colour and icon depend on the state. The icon disc
    // is a translucent plate of the content colour.
    val (gradient, contentColor, icon) = when {
        // This branch must come first because the next one also matches whenever the role is held.
        // For example, role held with protection off falls through to the flat grey look with the
        // shield-off icon.
        state.roleHeld && protectionOn -> Triple(
            Brush.linearGradient(listOf(status.heroStart, status.heroEnd)),
            Color.White,
            painterResource(R.drawable.ic_shield_check),
        )
        // A gradient between two identical colours paints a solid fill. This keeps every branch's
        // background a Brush, so the Triple has one type.
        state.roleHeld -> Triple(
            Brush.linearGradient(listOf(scheme.surfaceContainerHigh, scheme.surfaceContainerHigh)),
            scheme.onSurface,
            painterResource(R.drawable.ic_shield_off),
        )
        else -> Triple(
            Brush.linearGradient(listOf(scheme.errorContainer, scheme.errorContainer)),
            scheme.onErrorContainer,
            rememberVectorPainter(Icons.Default.Warning),
        )
    }
    val (title, detail) = when {
        // The role check runs before protectionOn, so a missing role wins. With the role not held
        // and protection on, the title still asks for the role.
        !state.roleHeld -> R.string.status_needs_role to R.string.status_needs_role_detail
        protectionOn -> R.string.status_active to R.string.status_active_detail
        else -> R.string.status_paused to R.string.status_paused_detail
    }
    // While the role is unavailable, no action button is shown and the
    // detail text says so instead.
    val effectiveDetail = when {
        // Only the detail line is replaced. The title and colours still follow the role and
        // protection branches above.
        !state.roleAvailable -> R.string.status_role_unavailable
        else -> detail
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(gradient)
            .padding(20.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(contentColor.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = icon,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = contentColor,
                )
            }
            Text(
                text = stringResource(title),
                style = MaterialTheme.typography.headlineSmall,
                color = contentColor,
                modifier = Modifier.semantics { heading() },
            )
            Text(
                text = stringResource(effectiveDetail),
                style = MaterialTheme.typography.bodyMedium,
                color = contentColor.copy(alpha = 0.9f),
            )
            // Role availability is checked first, so no button shows whenever the role is
            // unavailable, even if it is held and protection is on. Otherwise there is exactly one
            // button: set up, resume, or pause.
            when {
                !state.roleAvailable -> Unit // nothing actionable; see detail above
                !state.roleHeld -> Button(onClick = onSetUp) { Text(stringResource(R.string.action_set_up)) }
                // Resume and pause send the opposite of the current switch value. The parent must
                // update protectionOn for the banner to change.
                !protectionOn -> Button(onClick = { onProtectionChange(true) }) {
                    Text(stringResource(R.string.action_resume))
                }
                else -> Button(
                    onClick = { onProtectionChange(false) },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White.copy(alpha = 0.18f),
                        contentColor = Color.White,
                    ),
                ) { Text(stringResource(R.string.action_pause)) }
            }
        }
    }
}

/**
 * Shows value as its plain integer text with no grouping, so 1200 reads "1200". The caption is an
 * optional third line under the label.
 */
@Composable
internal fun StatTile(value: Int, label: String, icon: Painter, tint: Color, modifier: Modifier = Modifier, caption: String? = null) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
            // An empty fixed-height Box serves as a 10 dp gap between the icon and the number.
            Box(modifier = Modifier.height(10.dp))
            Text(text = value.toString(), style = MaterialTheme.typography.headlineSmall)
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // When caption is null, no caption Text is emitted at all, so the tile is shorter
            // rather than holding a blank line.
            caption?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun AddNumberButton(onClick: () -> Unit) {
    // Passing onClick to Surface makes the whole card one click target. The icon has no
    // description because the title text names the action.
    Surface(onClick = onClick, shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.primaryContainer) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Add, contentDescription = null)
            Column(modifier = Modifier.padding(start = 16.dp)) {
                Text(stringResource(R.string.home_add_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.home_add_detail), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun RecentHeader(onSeeHistory: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weighted Box takes the leftover width, which pushes the "see all" button to the
        // row's end.
        Box(modifier = Modifier.weight(1f)) { SectionHeader(stringResource(R.string.section_recent)) }
        TextButton(onClick = onSeeHistory) { Text(stringResource(R.string.action_see_all)) }
    }
}

/** One rejected call: caller, reason and how long ago. */
@Composable
private fun RecentEventRow(event: ScreeningEventEntity, state: DeviceState) {
    // The number and the device region code both go to callerText for the headline. The trailing
    // time is relative to the current clock, such as "5 minutes ago". It is worked out when the
    // row composes and changes only when the row recomposes.
    ListItem(
        headlineContent = { Text(callerText(event.number, state.regionCode)) },
        supportingContent = { Text(stringResource(reasonText(event.reason))) },
        leadingContent = { Icon(painterResource(R.drawable.ic_block), contentDescription = null) },
        trailingContent = { Text(DateUtils.getRelativeTimeSpanString(event.occurredAt).toString(), style = MaterialTheme.typography.labelSmall) },
    )
}

@Composable
private fun OfflineFooter() {
    // Centred across the full width, with vertical padding that sets it apart as the list's last
    // entry.
    Text(
        stringResource(R.string.privacy_note),
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
    )
}
