/*
 * Four Material alert dialogs, each drawing its text from string resources and reporting the
 * user's choice through the caller's callbacks. Only DeleteAccountDialog keeps state of its own,
 * the typed password. Only ConfirmDialog closes itself after a choice. With the other three, the
 * caller decides when the dialog leaves composition, usually in the callbacks it passes in.
 */
package com.example.callblocker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.callblocker.R
import com.example.callblocker.data.BackupInfo

/** Asks before a destructive or far-reaching action; confirming also dismisses. */
@Composable
fun ConfirmDialog(
    title: String,
    detail: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Confirming runs onConfirm and then onDismiss, so the caller's action happens before its
    // "dialog open" state is cleared, and the caller need not close the dialog itself. Back or a
    // tap outside calls only onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(detail) },
        confirmButton = {
            TextButton(onClick = { onConfirm(); onDismiss() }) { ConfirmButtonLabel(confirmLabel) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}

/** Deleting the account asks for the password; the dialog stays open until it succeeds. */
@Composable
fun DeleteAccountDialog(
    busy: Boolean,
    error: UiText?,
    onConfirm: (password: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // rememberSaveable keeps the typed password across configuration changes such as rotation. It
    // starts empty each time the dialog enters composition.
    var password by rememberSaveable { mutableStateOf("") }
    // While busy, back and outside taps are ignored and both buttons are disabled, so the dialog
    // cannot be left mid-request. Confirming does not dismiss: the caller closes the dialog on
    // success, or passes an error and leaves it open.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(stringResource(R.string.delete_confirm_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The account detail and the shared confirm detail are joined with one space into
                // a single paragraph.
                Text(stringResource(R.string.delete_account_detail) + " " + stringResource(R.string.delete_confirm_detail))
                // isError and the supporting line both follow the error. With a null error there
                // is no supporting line, and an error stays shown while the user retypes until the
                // caller clears it.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text(stringResource(R.string.field_password)) },
                    visualTransformation = PasswordVisualTransformation(),
                    isError = error != null,
                    supportingText = error?.let { { Text(it.asString()) } },
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(password) }, enabled = !busy && password.isNotEmpty()) {
                // The enclosing button needs a non-empty password, but the check is isNotEmpty, so
                // a single space already enables it.
                ConfirmButtonLabel(stringResource(R.string.action_delete_account))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}

/** The backup changed elsewhere since this phone's last sync: keep this phone's rules or take the backup's. */
@Composable
fun BackupConflictDialog(
    summary: BackupInfo,
    onKeepLocal: () -> Unit,
    onUseOnline: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The backup's rule count is passed twice, once to pick the plural form and once as the format
    // argument. For example, 1 selects the "one" form and prints 1.
    val count = summary.snapshot.rules.size
    // The buttons call only onUseOnline or onKeepLocal, so the caller must close the dialog in
    // them. An outside tap or back goes to onDismiss and chooses neither.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.conflict_title)) },
        text = { Text(pluralStringResource(R.plurals.conflict_detail, count, count)) },
        confirmButton = { TextButton(onClick = onUseOnline) { Text(stringResource(R.string.action_use_backup)) } },
        dismissButton = { TextButton(onClick = onKeepLocal) { Text(stringResource(R.string.action_keep_this_phone)) } },
    )
}

/** Offered after sign-in when the account's backup holds rules. */
@Composable
fun RestoreOfferDialog(summary: BackupInfo, onRestore: () -> Unit, onDismiss: () -> Unit) {
    // The same count drives both the plural choice and the number shown. Restoring does not
    // dismiss, so the caller closes the dialog after onRestore.
    val count = summary.snapshot.rules.size
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.restore_offer_title)) },
        text = { Text(pluralStringResource(R.plurals.restore_offer_detail, count, count)) },
        confirmButton = { TextButton(onClick = onRestore) { Text(stringResource(R.string.action_restore)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_not_now)) } },
    )
}
