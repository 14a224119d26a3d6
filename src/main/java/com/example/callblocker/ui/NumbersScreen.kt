/*
 * Shows the caller's rules as a list narrowed by a row of filter chips. Each row's delete button
 * sets a pending rule that opens a ConfirmDialog, and confirming passes the rule's id up through
 * onDeleteRule. The filter uses rememberSaveable and so survives rotation. The pending removal
 * uses plain remember and is dropped on recreation. When the caller's list is empty, an empty
 * state with an add action replaces everything.
 */
package com.example.callblocker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.callblocker.R
import com.example.callblocker.data.NumberRuleEntity
import com.example.callblocker.domain.RuleType

/** The rule list with an all / blocked / trusted filter; removing a rule asks first. */
@Composable
fun NumbersScreen(
    rules: List<NumberRuleEntity>,
    regionCode: String,
    onAddRule: () -> Unit,
    onDeleteRule: (Long) -> Unit,
) {
    // RuleFilter is an enum, so rememberSaveable can store it directly.
    var filter by rememberSaveable { mutableStateOf(RuleFilter.ALL) }
    // This holds the rule awaiting confirmation. A non-null value composes the dialog below the
    // list.
    var removing by remember { mutableStateOf<NumberRuleEntity?>(null) }
    // The check looks at all rules, not the filtered ones, so the chips disappear only when there
    // is nothing to filter.
    if (rules.isEmpty()) {
        EmptyState(
            icon = painterResource(R.drawable.ic_block),
            title = stringResource(R.string.rules_empty_title),
            subtitle = stringResource(R.string.rules_empty),
            actionLabel = stringResource(R.string.action_add_number),
            onAction = onAddRule,
        )
        return
    }
    // The list is recomputed on each recomposition. Prefix rules are filtered by their type like
    // any other rule, so a blocked prefix shows under BLOCKED.
    val shown = rules.filter {
        when (filter) {
            RuleFilter.ALL -> true
            RuleFilter.BLOCKED -> it.type == RuleType.BLOCK
            RuleFilter.TRUSTED -> it.type == RuleType.TRUST
        }
    }
    LazyColumn(contentPadding = PaddingValues(bottom = 96.dp)) {
        // The chip row is the list's first item, so it scrolls away with the rules.
        item {
            Row(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip is drawn per RuleFilter entry. The when below is exhaustive, so a new
                // entry will not compile until it gets a label.
                RuleFilter.entries.forEach { entry ->
                    FilterChip(
                        selected = filter == entry,
                        onClick = { filter = entry },
                        label = {
                            Text(stringResource(when (entry) {
                                RuleFilter.ALL -> R.string.filter_all
                                RuleFilter.BLOCKED -> R.string.filter_blocked
                                RuleFilter.TRUSTED -> R.string.filter_trusted
                            }))
                        },
                    )
                }
            }
        }
        // This message appears when the filter hides every rule, and the chips stay above it so
        // the user can switch back.
        if (shown.isEmpty()) {
            item {
                Text(
                    stringResource(R.string.rules_filter_empty),
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Rows are keyed by rule id so they keep their identity when the filter or the list
        // changes. LazyColumn rejects duplicate keys, so ids must be unique.
        items(shown, key = { it.id }) { rule ->
            val number = if (rule.isPrefix) {
                // Prefix rules show their raw canonical digits after the series title. Only whole
                // numbers are formatted by prettyNumber for the region.
                stringResource(R.string.rule_series_title) + " " + rule.canonicalNumber
            } else {
                prettyNumber(rule.canonicalNumber, regionCode)
            }
            // isPrefix is tested first, so a trusted prefix reads as a series, not as trusted.
            val kind = stringResource(when {
                rule.isPrefix -> R.string.rule_series
                rule.type == RuleType.TRUST -> R.string.rule_trusted
                else -> R.string.rule_blocked
            })
            // A blank label counts as none. With label "  ", the headline is the number and the
            // supporting line is the kind alone. With label "Mum", the headline is Mum and the
            // supporting line is "kind · number".
            val label = rule.label?.takeIf { it.isNotBlank() }
            ListItem(
                headlineContent = { Text(label ?: number) },
                supportingContent = { Text(if (label == null) kind else "$kind · $number") },
                leadingContent = {
                    Icon(
                        if (rule.type == RuleType.TRUST) rememberVectorPainter(Icons.Default.CheckCircle)
                        else painterResource(R.drawable.ic_block),
                        contentDescription = null,
                    )
                },
                trailingContent = {
                    IconButton(onClick = { removing = rule }) {
                        Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.action_remove))
                    }
                },
            )
        }
    }
    // Confirming deletes by id, and ConfirmDialog then calls onDismiss, which clears removing.
    // Cancelling clears it without deleting.
    removing?.let { rule ->
        ConfirmDialog(
            title = stringResource(R.string.remove_title),
            detail = stringResource(R.string.remove_detail),
            confirmLabel = stringResource(R.string.action_remove),
            onConfirm = { onDeleteRule(rule.id) },
            onDismiss = { removing = null },
        )
    }
}
