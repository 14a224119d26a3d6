/*
 * Builds the settings screen as one scrolling list of titled panels and sends each tap or toggle
 * to a callback the caller supplies. SettingsScreen keeps three saveable dialog flags and computes
 * the version and region strings. It then hands everything to settingsItems, which adds one lazy
 * item per section, built from SettingsGroup, SwitchRow, PermissionRow, InfoRow and ActionRow. The
 * restore, sign-out and delete-account rows only raise a flag, and the confirmation dialog drawn
 * after the list then calls the real callback. Every row helper uses rowColors, so the group panel
 * shows behind each row.
 */
package com.example.callblocker.ui

import android.text.format.DateUtils
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.example.callblocker.R
import com.example.callblocker.data.remote.Account
import com.example.callblocker.ui.theme.LocalStatusColors

/**
 * Holds no settings values of its own: every switch state, device state and account comes in as a
 * parameter, and every change goes back out through a callback. The only state kept here is which
 * confirmation dialog is open.
 */
@Composable
fun SettingsScreen(
    device: DeviceState,
    protectionEnabled: Boolean,
    onProtectionChange: (Boolean) -> Unit,
    callPromptEnabled: Boolean,
    onCallPromptChange: (Boolean) -> Unit,
    onAllowNotifications: () -> Unit,
    showCallerCards: Boolean,
    onShowCallerCardsChange: (Boolean) -> Unit,
    onAllowOverlay: () -> Unit,
    onSetUpScreening: () -> Unit,
    onRequestContacts: () -> Unit,
    account: Account?,
    profile: ProfileUiState,
    onOpenProfile: () -> Unit,
    lastBackup: Long?,
    sync: SyncUiState,
    onSignIn: () -> Unit,
    onBackUp: () -> Unit,
    onRestore: () -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: (password: String, onSuccess: () -> Unit) -> Unit,
    onClearDeleteError: () -> Unit,
    onCheckUpdates: () -> Unit,
) {
    // rememberSaveable writes these flags into saved instance state, so an open dialog is still
    // open after rotation or process recreation.
    var restoreConfirm by rememberSaveable { mutableStateOf(false) }
    var signOutConfirm by rememberSaveable { mutableStateOf(false) }
    var deleteConfirm by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    // With no key this runs once while the composable stays in the composition. runCatching turns
    // a failed package lookup into null, and a null versionName falls back to an empty string,
    // which leaves the version row's detail blank.
    val versionName = remember {
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull().orEmpty()
    }
    // Recomputed only when the region code changes. If countryName returns a name N, the label is
    // "N (code)"; if it returns null, the label is the bare code.
    val regionLabel = remember(device.regionCode) {
        countryName(device.regionCode)?.let { "$it (${device.regionCode})" } ?: device.regionCode
    }
    // The padding has no top value, so the first group header's own 12dp top padding is the only
    // gap above the list.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // For restore, sign-out and delete, the lambdas passed here only open a dialog. The
        // callbacks from the caller run only from the dialogs below.
        settingsItems(
            device = device,
            account = account,
            onOpenProfile = onOpenProfile,
            onSignIn = onSignIn,
            profile = profile,
            lastBackup = lastBackup,
            sync = sync,
            onBackUp = onBackUp,
            onRestore = { restoreConfirm = true },
            onSignOut = { signOutConfirm = true },
            onDeleteAccount = { deleteConfirm = true },
            protectionEnabled = protectionEnabled,
            onProtectionChange = onProtectionChange,
            callPromptEnabled = callPromptEnabled,
            onCallPromptChange = onCallPromptChange,
            showCallerCards = showCallerCards,
            onShowCallerCardsChange = onShowCallerCardsChange,
            onAllowNotifications = onAllowNotifications,
            onAllowOverlay = onAllowOverlay,
            onSetUpScreening = onSetUpScreening,
            onRequestContacts = onRequestContacts,
            regionLabel = regionLabel,
            versionName = versionName,
            onCheckUpdates = onCheckUpdates,
        )
    }
    // Drawn outside the LazyColumn so it does not scroll with the list. onRestore is passed to
    // onConfirm unchanged, and only onDismiss clears the flag here.
    if (restoreConfirm) {
        ConfirmDialog(
            title = stringResource(R.string.restore_confirm_title),
            detail = stringResource(R.string.restore_confirm_detail),
            confirmLabel = stringResource(R.string.action_restore),
            onConfirm = onRestore,
            onDismiss = { restoreConfirm = false },
        )
    }
    // The same string serves as both the title and the confirm label.
    if (signOutConfirm) {
        ConfirmDialog(
            title = stringResource(R.string.action_sign_out),
            detail = stringResource(R.string.sign_out_detail),
            confirmLabel = stringResource(R.string.action_sign_out),
            onConfirm = onSignOut,
            onDismiss = { signOutConfirm = false },
        )
    }
    // Also needs a signed-in account. If the account turns null while the flag is true, no dialog
    // is drawn, but the flag stays set. The flag is cleared only by the onSuccess callback that
    // onDeleteAccount receives, so a failed delete leaves the dialog open to show
    // sync.deleteError. Dismissing also clears that error, so the next open starts without it.
    if (deleteConfirm && account != null) {
        DeleteAccountDialog(
            busy = sync.busy,
            error = sync.deleteError,
            onConfirm = { password ->
                onDeleteAccount(password) { deleteConfirm = false }
            },
            onDismiss = {
                deleteConfirm = false
                onClearDeleteError()
            },
        )
    }
}

/** The settings list: account, blocking, after-call prompt, caller cards, permissions, region and about. */
private fun LazyListScope.settingsItems(
    device: DeviceState,
    account: Account?,
    onOpenProfile: () -> Unit,
    onSignIn: () -> Unit,
    profile: ProfileUiState,
    lastBackup: Long?,
    sync: SyncUiState,
    onBackUp: () -> Unit,
    onRestore: () -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: () -> Unit,
    protectionEnabled: Boolean,
    onProtectionChange: (Boolean) -> Unit,
    callPromptEnabled: Boolean,
    onCallPromptChange: (Boolean) -> Unit,
    showCallerCards: Boolean,
    onShowCallerCardsChange: (Boolean) -> Unit,
    onAllowNotifications: () -> Unit,
    onAllowOverlay: () -> Unit,
    onSetUpScreening: () -> Unit,
    onRequestContacts: () -> Unit,
    regionLabel: String,
    versionName: String,
    onCheckUpdates: () -> Unit,
) {
    // Signed out, this section shows one sign-in row. Signed in, it shows a profile row, backup,
    // restore, sign-out and delete, in that order.
    item {
        SettingsGroup(stringResource(R.string.section_account)) {
            if (account == null) {
                // granted is false, so the sign-in button always shows in place of a check icon.
                PermissionRow(
                    vector(Icons.Default.AccountCircle), stringResource(R.string.account_signed_out_title),
                    stringResource(R.string.account_signed_out_detail), false, stringResource(R.string.action_sign_in), onSignIn,
                )
            } else {
                // The headline is the profile's display name when it is non-null and not blank.
                // ifBlank turns "" or "  " into null, so the elvis falls back to the email. For
                // example, a display name of "  " shows the email as both headline and supporting
                // text.
                ListItem(
                    modifier = Modifier.clickable(onClick = onOpenProfile),
                    colors = rowColors,
                    headlineContent = { Text(profile.profile?.displayName?.ifBlank { null } ?: account.email) },
                    supportingContent = { Text(account.email) },
                    leadingContent = { Icon(Icons.Default.Person, contentDescription = null) },
                )
                // DateUtils.getRelativeTimeSpanString(Long) reads lastBackup as epoch milliseconds
                // and phrases it relative to now, for example "5 minutes ago". A null value shows
                // the never-backed-up text. The button is disabled while sync.busy is true.
                PermissionRow(
                    vector(Icons.Default.Refresh), stringResource(R.string.backup_title),
                    lastBackup?.let { stringResource(R.string.backup_last) + ": " + DateUtils.getRelativeTimeSpanString(it) }
                        ?: stringResource(R.string.backup_never),
                    false, stringResource(R.string.action_back_up), onBackUp, !sync.busy,
                )
                // Disabled during a sync, like backup. A tap only raises the restore-confirm flag.
                PermissionRow(
                    vector(Icons.Default.Refresh), stringResource(R.string.restore_title),
                    stringResource(R.string.restore_detail), false, stringResource(R.string.action_restore), onRestore, !sync.busy,
                )
                // Sign-out uses the normal onSurface colour, while delete below uses the theme's
                // error colour for both icon and text.
                ActionRow(Icons.AutoMirrored.Filled.ExitToApp, stringResource(R.string.action_sign_out), MaterialTheme.colorScheme.onSurface, onSignOut)
                ActionRow(Icons.Default.Delete, stringResource(R.string.action_delete_account), MaterialTheme.colorScheme.error, onDeleteAccount)
            }
        }
    }
    item {
        SettingsGroup(stringResource(R.string.section_blocking)) {
            // The blocking switch uses a drawable painter, while the other rows wrap Material
            // vectors through vector().
            SwitchRow(
                painterResource(R.drawable.ic_shield_check), stringResource(R.string.setting_protection),
                stringResource(R.string.setting_protection_detail), protectionEnabled, onProtectionChange,
            )
        }
    }
    item {
        SettingsGroup(stringResource(R.string.section_after_call)) {
            SwitchRow(
                vector(Icons.Default.Notifications), stringResource(R.string.setting_call_prompt),
                stringResource(R.string.setting_call_prompt_detail), callPromptEnabled, onCallPromptChange,
            )
            // Shown only when the prompt is switched on and notifications are not allowed. Turning
            // the prompt off, or allowing notifications, removes the row on the next
            // recomposition.
            if (callPromptEnabled && !device.notificationsAllowed) {
                PermissionRow(
                    vector(Icons.Default.Notifications), stringResource(R.string.setting_notifications_off),
                    stringResource(R.string.call_prompt_channel_detail), false, stringResource(R.string.action_allow), onAllowNotifications,
                )
            }
        }
    }
    item {
        SettingsGroup(stringResource(R.string.section_caller_cards)) {
            SwitchRow(
                vector(Icons.Default.AccountCircle), stringResource(R.string.setting_show_cards),
                stringResource(R.string.setting_show_cards_detail), showCallerCards, onShowCallerCardsChange,
            )
            // The overlay state sets both the detail text and granted, so once the overlay is
            // allowed a check icon replaces the Allow button.
            PermissionRow(
                vector(Icons.Default.Info), stringResource(R.string.setting_overlay),
                stringResource(if (device.overlayAllowed) R.string.setting_overlay_on else R.string.setting_overlay_off),
                device.overlayAllowed, stringResource(R.string.action_allow), onAllowOverlay,
            )
        }
    }
    item {
        SettingsGroup(stringResource(R.string.section_permissions)) {
            // The set-up button is enabled only when device.roleAvailable is true. When roleHeld
            // is true, the check icon shows instead and the availability flag has no visible
            // effect.
            PermissionRow(
                painterResource(R.drawable.ic_shield_check), stringResource(R.string.setting_screening),
                stringResource(if (device.roleHeld) R.string.setting_screening_on else R.string.setting_screening_off),
                device.roleHeld, stringResource(R.string.action_set_up), onSetUpScreening, device.roleAvailable,
            )
            PermissionRow(
                vector(Icons.Default.Person), stringResource(R.string.setting_contacts),
                stringResource(if (device.contactsGranted) R.string.contacts_granted else R.string.contacts_missing),
                device.contactsGranted, stringResource(R.string.action_allow), onRequestContacts,
            )
            // Shows the label computed once in SettingsScreen instead of looking up the country
            // again for each item.
            InfoRow(vector(Icons.Default.Place), stringResource(R.string.setting_country), regionLabel)
        }
    }
    item {
        SettingsGroup(stringResource(R.string.section_about)) {
            // Shows the possibly empty version string read from the package manager.
            InfoRow(vector(Icons.Default.Info), stringResource(R.string.setting_version), versionName)
            ActionRow(Icons.Default.Refresh, stringResource(R.string.update_check), MaterialTheme.colorScheme.onSurface, onCheckUpdates)
        }
    }
}

/**
 * rememberVectorPainter is composable, so this wrapper can only be called while composing. It lets
 * Material ImageVector icons fill the Painter-typed icon parameters that painterResource drawables
 * also use.
 */
@Composable
private fun vector(icon: ImageVector): Painter = rememberVectorPainter(icon)

/** In-group row that runs [onClick] when tapped. */
@Composable
private fun ActionRow(icon: ImageVector, title: String, color: Color, onClick: () -> Unit) {
    // The whole row is the click target, and the single color tints both the icon and the title.
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        colors = rowColors,
        headlineContent = { Text(title, color = color) },
        leadingContent = { Icon(icon, contentDescription = null, tint = color) },
    )
}

/**
 * One settings section: a header label over a [Surface] panel so
 * the group reads as one set, with the rows flush inside.
 */
@Composable
private fun SettingsGroup(
    title: String,
    content: @Composable () -> Unit,
) {
    // The header sits above the panel, not inside it, so it shows on the screen background.
    Column {
        Text(
            text = title,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(start = 4.dp, top = 12.dp, bottom = 8.dp),
        )
        // surfaceContainerLow with the medium shape forms the panel that the transparent rows sit
        // on.
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerLow,
        ) {
            // Rows stack with no spacing or dividers between them inside the panel.
            Column { content() }
        }
    }
}

/**
 * Rows inside a [SettingsGroup] have a transparent container so the
 * group Surface shows through.
 */
private val rowColors: ListItemColors
    /**
     * A composable getter is needed because ListItemDefaults.colors is composable; it is evaluated
     * again on each read while composing.
     */
    @Composable get() = ListItemDefaults.colors(
        containerColor = Color.Transparent,
    )

/**
 * In-group row with a switch; the whole row toggles. The nested
 * [Switch]'s own callback is null: toggleable on the row owns the
 * toggle action.
 */
@Composable
private fun SwitchRow(
    icon: Painter,
    title: String,
    detail: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // toggleable makes the whole row one click target with Switch semantics, and it calls
    // onCheckedChange with the inverted value, so a tap when checked is true passes false. With a
    // null callback the Switch takes no input of its own, so one tap cannot toggle twice.
    ListItem(
        modifier = Modifier.toggleable(
            value = checked,
            role = Role.Switch,
            onValueChange = onCheckedChange,
        ),
        colors = rowColors,
        headlineContent = { Text(title) },
        supportingContent = { Text(detail) },
        leadingContent = { Icon(icon, contentDescription = null) },
        trailingContent = { Switch(checked = checked, onCheckedChange = null) },
    )
}

/**
 * One Android-permission row: grant button while missing, a check
 * icon once granted. [actionEnabled] gates the button when a
 * prerequisite is unmet.
 */
@Composable
private fun PermissionRow(
    icon: Painter,
    title: String,
    detail: String,
    granted: Boolean,
    actionLabel: String,
    onAction: () -> Unit,
    actionEnabled: Boolean = true,
) {
    // This row is not clickable as a whole; only the trailing button runs onAction.
    ListItem(
        colors = rowColors,
        headlineContent = { Text(title) },
        supportingContent = { Text(detail) },
        leadingContent = { Icon(icon, contentDescription = null) },
        trailingContent = {
            if (granted) {
                // The check icon takes its tint from the trusted colour of LocalStatusColors, not
                // from the Material colour scheme.
                Icon(
                    Icons.Default.CheckCircle,
                    contentDescription = null,
                    tint = LocalStatusColors.current.trusted,
                )
            } else {
                // When actionEnabled is false the button still shows but does nothing, so the
                // missing grant stays visible.
                FilledTonalButton(onClick = onAction, enabled = actionEnabled) {
                    Text(actionLabel)
                }
            }
        },
    )
}

/** Plain in-group info row. */
@Composable
private fun InfoRow(icon: Painter, title: String, detail: String) {
    // Same layout as the other rows but with no click handling and no trailing content.
    ListItem(
        colors = rowColors,
        headlineContent = { Text(title) },
        supportingContent = { Text(detail) },
        leadingContent = { Icon(icon, contentDescription = null) },
    )
}
