/*
 * Shows three equal-width tiles in one row: how many rules are BLOCK, how many are TRUST, and the
 * rejected-call count the caller supplies, which also gets a period label.
 */
package com.example.callblocker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.callblocker.R
import com.example.callblocker.data.NumberRuleEntity
import com.example.callblocker.domain.RuleType
import com.example.callblocker.ui.theme.LocalStatusColors

/* Rule counts and rejected calls of the Home list. */
@Composable
internal fun RuleSummary(
    rules: List<NumberRuleEntity>,
    rejectedCount: Int,
) {
    // The status colors come from a composition local, so the trusted tile uses whatever colors
    // the theme provides.
    val colors = LocalStatusColors.current
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each count makes its own pass over rules, so a rule of any other type is counted in
        // neither tile.
        StatTile(
            rules.count { it.type == RuleType.BLOCK },
            stringResource(R.string.stat_blocked),
            painterResource(R.drawable.ic_block),
            MaterialTheme.colorScheme.error,
            Modifier.weight(1f),
        )
        StatTile(
            rules.count { it.type == RuleType.TRUST },
            stringResource(R.string.stat_trusted),
            painterResource(R.drawable.ic_shield_check),
            colors.trusted,
            Modifier.weight(1f),
        )
        // The period string goes in as a sixth argument, which only this tile receives.
        val rejectedLabel = stringResource(R.string.stat_rejected)
        val rejectedPeriod = stringResource(R.string.stat_rejected_period)
        StatTile(
            rejectedCount,
            rejectedLabel,
            painterResource(R.drawable.ic_history),
            MaterialTheme.colorScheme.primary,
            Modifier.weight(1f),
            rejectedPeriod,
        )
    }
}
