package com.example.callblocker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.example.callblocker.R
import com.example.callblocker.data.remote.Account
import com.example.callblocker.ui.theme.LocalStatusColors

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
    var restoreConfirm by rememberSaveable { mutableStateOf(false) }
    var signOutConfirm by rememberSaveable { mutableStateOf(false) }
    var deleteConfirm by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    val versionName = remember {
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull().orEmpty()
    }
    val regionLabel = remember(device.regionCode) {
        countryName(device.regionCode)?.let { "$it (${device.regionCode})" } ?: device.regionCode
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        settingsItems(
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
    if (restoreConfirm) {
        ConfirmDialog(
            title = stringResource(R.string.restore_confirm_title),
            detail = stringResource(R.string.restore_confirm_detail),
            confirmLabel = stringResource(R.string.action_restore),
            onConfirm = onRestore,
            onDismiss = { restoreConfirm = false },
        )
    }
    if (signOutConfirm) {
        ConfirmDialog(
            title = stringResource(R.string.action_sign_out),
            detail = stringResource(R.string.sign_out_detail),
            confirmLabel = stringResource(R.string.action_sign_out),
            onConfirm = onSignOut,
            onDismiss = { signOutConfirm = false },
        )
    }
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

/**
 * One settings section: a header label over a [Surface] panel so
 * the group reads as one set, with the rows flush inside.
 */
@Composable
private fun SettingsGroup(
    title: String,
    content: @Composable () -> Unit,
) {
    Column {
        Text(
            text = title,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(start = 4.dp, top = 12.dp, bottom = 8.dp),
        )
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerLow,
        ) {
            Column { content() }
        }
    }
}

/**
 * Rows inside a [SettingsGroup] have a transparent container so the
 * group Surface shows through.
 */
private val rowColors: ListItemColors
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
    ListItem(
        colors = rowColors,
        headlineContent = { Text(title) },
        supportingContent = { Text(detail) },
        leadingContent = { Icon(icon, contentDescription = null) },
        trailingContent = {
            if (granted) {
                Icon(
                    Icons.Default.CheckCircle,
                    contentDescription = null,
                    tint = LocalStatusColors.current.trusted,
                )
            } else {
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
    ListItem(
        colors = rowColors,
        headlineContent = { Text(title) },
        supportingContent = { Text(detail) },
        leadingContent = { Icon(icon, contentDescription = null) },
    )
}
