/*
 * Collects a new number rule in a modal bottom sheet: the user picks one of three modes, types a
 * number and an optional label, then taps save. The mode, number, label and error flag live in the
 * top composable and survive recreation. The segment row and the small text and icon composables
 * below only read that state or report changes through callbacks. Saving hands the values to the
 * caller along with a result callback, so validation happens elsewhere and only its answer decides
 * between the error mark and closing the sheet.
 */
package com.example.callblocker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.callblocker.R
import com.example.callblocker.data.SaveRuleResult
import com.example.callblocker.domain.RuleType
import kotlinx.coroutines.launch

/**
 * Bottom sheet for adding a number rule: mode choice, number, optional label and save.
 *
 * The number, label, the mode's rule type and its prefix flag go to [onSave]; an
 * [SaveRuleResult.InvalidNumber] result marks the number field as invalid, any other
 * result hides the sheet and then calls [onDismiss].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddNumberSheet(
    onDismiss: () -> Unit,
    onSave: (number: String, label: String, type: RuleType, prefix: Boolean, (SaveRuleResult) -> Unit) -> Unit,
) {
    // Skipping the half-expanded state opens the sheet fully at once; the same state object is
    // later animated closed before onDismiss runs.
    val sheetState     = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Scope tied to this composition, used to run the suspending hide animation from inside the
    // save callback.
    val scope          = rememberCoroutineScope()
    // rememberSaveable keeps these four values across configuration changes such as rotation, so a
    // half-typed number is not lost.
    var mode    by rememberSaveable { mutableStateOf(AddMode.BLOCK) }
    var number  by rememberSaveable { mutableStateOf("") }
    var label   by rememberSaveable { mutableStateOf("") }
    // Set only by an InvalidNumber result; cleared by editing the number or by switching mode.
    var invalid by rememberSaveable { mutableStateOf(false) }

    // A swipe down or scrim tap calls onDismiss directly, without the hide-then-dismiss path the
    // save button uses.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            Modifier
                .fillMaxWidth()
                .imePadding()    // content follows the IME up, not covered
                .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(stringResource(R.string.section_add), style = MaterialTheme.typography.headlineSmall)

            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                ModeSegments(
                    mode = mode,
                    onModeChange = { mode = it },
                    invalid = invalid,
                    onInvalidChange = { invalid = it }
                )
            }
            // Exhaustive over the three modes with no else branch, so adding a mode requires a
            // hint string here as well.
            val modeHint = when (mode) {
                AddMode.BLOCK  -> R.string.add_block_hint
                AddMode.TRUST  -> R.string.add_trust_hint
                AddMode.SERIES -> R.string.add_series_hint
            }
            Text(
                stringResource(modeHint),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // Any edit clears the error mark at once, so the red state only shows for the exact
            // text that was rejected.
            OutlinedTextField(
                value = number,
                onValueChange = { number = it; invalid = false },
                label = { NumberLabel(mode) },
                supportingText = if (invalid) { { InvalidHint(mode) } } else null,
                isError = invalid,
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                    imeAction = ImeAction.Next,
                ),
                leadingIcon = { NumberIcon() },
                modifier = Modifier.fillMaxWidth(),
            )
            // Edits past 80 characters are dropped whole rather than cut: pasting 10 characters
            // into a 75-character label leaves it unchanged at 75.
            OutlinedTextField(
                value = label,
                onValueChange = { if (it.length <= 80) label = it },
                label = { LabelTitle() },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                leadingIcon = { LabelIcon() },
                modifier = Modifier.fillMaxWidth(),
            )
            // Save stays disabled while the number is blank, so a value of only spaces cannot be
            // sent, while the label may be empty. On success, invokeOnCompletion calls onDismiss
            // whether the hide animation finishes or is cancelled.
            Button(
                onClick = {
                    onSave(number, label, mode.type, mode.isPrefix) { result ->
                        if (result == SaveRuleResult.InvalidNumber) {
                            // The sheet stays open so the user can correct the number in place.
                            invalid = true
                        } else scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }
                    }
                },
                enabled = number.isNotBlank(),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
            ) { ButtonLabel() }
        }
    }
}

/** One segment per [AddMode]; switching clears the invalid mark. */
@Composable
private fun SingleChoiceSegmentedButtonRowScope.ModeSegments(
    mode: AddMode,
    onModeChange: (AddMode) -> Unit,
    invalid: Boolean,
    onInvalidChange: (Boolean) -> Unit,
) {
    // itemShape gets the index and the total count so the first and last segments get the rounded
    // outer corners.
    AddMode.entries.forEachIndexed { index, entry ->
        SegmentedButton(
            selected = mode == entry,
            onClick = {
                onModeChange(entry)
                if (invalid) onInvalidChange(false)
            },
            shape = SegmentedButtonDefaults.itemShape(index, AddMode.entries.size),
            label = {
                Text(stringResource(when (entry) {
                    // Segment titles use the rule-type strings, while the hint under the row uses
                    // separate per-mode strings.
                    AddMode.BLOCK -> R.string.rule_type_block
                    AddMode.TRUST -> R.string.rule_type_trust
                    AddMode.SERIES -> R.string.rule_type_series
                }))
            },
        )
    }
}

/**
 * Series mode asks for a series rather than a single number, so the field title changes with the
 * mode.
 */
@Composable
private fun NumberLabel(mode: AddMode) {
    Text(stringResource(if (mode == AddMode.SERIES) R.string.field_series else R.string.field_number))
}

/**
 * The error text follows the same series-or-number split as the field title.
 */
@Composable
private fun InvalidHint(mode: AddMode) {
    Text(stringResource(if (mode == AddMode.SERIES) R.string.msg_invalid_series else R.string.msg_invalid))
}

/**
 * Decorative only; a null content description keeps screen readers from announcing it.
 */
@Composable
private fun NumberIcon() = Icon(Icons.Default.Phone, contentDescription = null)

@Composable
private fun LabelTitle() = Text(stringResource(R.string.field_label))

/**
 * Also decorative, so it has no content description.
 */
@Composable
private fun LabelIcon() = Icon(Icons.Default.Edit, contentDescription = null)

@Composable
private fun ButtonLabel() = Text(stringResource(R.string.action_save))
