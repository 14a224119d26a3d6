/*
 * Collects state from the main, account and phone view models and draws the app's root screen from
 * it. It derives the quick-block toggles and a cached lookup that says whether a raw number is
 * blocked exactly, by series or not at all. It also sets up the role and permission launchers and
 * re-reads device state after each result and on every resume. While the login or profile screen
 * is open, that screen replaces everything else and the function returns early. Otherwise a tabbed
 * Scaffold is drawn, with the update, backup-conflict, restore and clear-history dialogs composed
 * after it so they sit on top.
 */
package com.example.callblocker.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.callblocker.R
import com.example.callblocker.domain.KnownSeries
import com.example.callblocker.domain.RuleType
import com.example.callblocker.ui.phone.BlockState
import com.example.callblocker.ui.phone.PhoneViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    viewModel: MainViewModel,
    accountViewModel: AccountViewModel,
    phoneViewModel: PhoneViewModel,
) {
    // Each flow is collected with lifecycle awareness, so collection pauses while the screen is
    // below STARTED, and any new value recomposes the whole of MainScreen.
    val device by viewModel.device.collectAsStateWithLifecycle()
    val protectionEnabled by viewModel.protectionEnabled.collectAsStateWithLifecycle()
    val strictMode by viewModel.strictMode.collectAsStateWithLifecycle()
    val callPromptEnabled by viewModel.callPromptEnabled.collectAsStateWithLifecycle()
    val showCallerCards by viewModel.showCallerCards.collectAsStateWithLifecycle()
    val hiddenOtherApps by viewModel.hiddenOtherApps.collectAsStateWithLifecycle()
    val aiMode by viewModel.aiMode.collectAsStateWithLifecycle()
    val aiKnownNumbers by viewModel.aiKnownNumbers.collectAsStateWithLifecycle()
    val aiListUpdatedAt by viewModel.aiListUpdatedAt.collectAsStateWithLifecycle()
    val aiRefreshing by viewModel.aiRefreshing.collectAsStateWithLifecycle()
    val blockHidden by viewModel.blockHidden.collectAsStateWithLifecycle()
    val blockInternational by viewModel.blockInternational.collectAsStateWithLifecycle()
    val rules by viewModel.rules.collectAsStateWithLifecycle()
    val history by viewModel.history.collectAsStateWithLifecycle()
    val rejectedCount by viewModel.rejectedCount.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    val account by accountViewModel.account.collectAsStateWithLifecycle()
    val lastSyncAt by accountViewModel.lastSyncAt.collectAsStateWithLifecycle()
    val auth by accountViewModel.auth.collectAsStateWithLifecycle()
    val sync by accountViewModel.sync.collectAsStateWithLifecycle()
    val accountMessage by accountViewModel.message.collectAsStateWithLifecycle()
    val profile by accountViewModel.profile.collectAsStateWithLifecycle()
    val phonePermissions by phoneViewModel.permissions.collectAsStateWithLifecycle()
    val phoneRecents by phoneViewModel.recents.collectAsStateWithLifecycle()
    val phoneContacts by phoneViewModel.contacts.collectAsStateWithLifecycle()
    val appPhotos by phoneViewModel.appPhotos.collectAsStateWithLifecycle()
    val update by viewModel.update.collectAsStateWithLifecycle()
    // Rebuilt on every recomposition. The telemarketing toggle reads as on only when a prefix
    // rule's canonical number equals the known series. It is offered only when the device region
    // matches, so with another region it stays unavailable even if such a rule exists.
    val quickState = QuickBlockState(
        unknownCallers = strictMode,
        hiddenNumbers = blockHidden,
        international = blockInternational,
        telemarketing = rules.any { it.isPrefix && it.canonicalNumber == KnownSeries.INDIA_TELEMARKETING },
        telemarketingAvailable = device.regionCode == KnownSeries.INDIA_REGION,
    )
    // Resolved here because stringResource can only be called during composition, not from the
    // plain callbacks that later use this label.
    val telemarketingLabel = stringResource(R.string.quick_telemarketing_label)
    // Exact-number BLOCK rules go into a set for constant-time lookup in blockStateOf; prefix
    // rules and non-BLOCK rules are left out.
    val blockedSingles = remember(rules) {
        rules.filter { it.type == RuleType.BLOCK && !it.isPrefix }
            .map { it.canonicalNumber }
            .toSet()
    }
    // Prefixes stay a list and are scanned in order with startsWith for every lookup that misses
    // the exact set.
    val blockedPrefixes = remember(rules) {
        rules.filter { it.type == RuleType.BLOCK && it.isPrefix }
            .map { it.canonicalNumber }
    }
    // Memo of raw number -> block state; a fresh map is made whenever the rules or
    // the device region change.
    val blockCache = remember(rules, device.regionCode) { mutableMapOf<String, BlockState>() }
    // The exact match is tested before prefixes, so a number that is both listed alone and covered
    // by a series reports NUMBER. For example, with prefix "+4412" and no single rule, a raw
    // number normalizing to "+441234567" gives SERIES. Null normalizations are cached as NONE too,
    // so normalize is not retried for that string until new rules or a new region replace the
    // cache.
    val blockStateOf: (String) -> BlockState = remember(blockCache, viewModel, blockedSingles, blockedPrefixes) {
        { raw ->
            blockCache.getOrPut(raw) {
                val norm = viewModel.normalize(raw)
                when {
                    norm == null -> BlockState.NONE
                    norm in blockedSingles -> BlockState.NUMBER
                    blockedPrefixes.any { norm.startsWith(it) } -> BlockState.SERIES
                    else -> BlockState.NONE
                }
            }
        }
    }
    // Used to start external intents and to check the notification permission at click time.
    val context = LocalContext.current

    // Small UI flags kept across configuration changes and process death.
    val tabState = rememberSaveable { mutableStateOf(Tab.PHONE) }
    // The delegate writes through the same MutableState object that is handed to
    // MainScreenContent, so the content can switch tabs and the bar sees it.
    var tab by tabState
    val showAddState = rememberSaveable { mutableStateOf(false) }
    var showAdd by showAddState
    var confirmClear by rememberSaveable { mutableStateOf(false) }
    val showAuthState = rememberSaveable { mutableStateOf(false) }
    var showAuth by showAuthState
    val showProfileState = rememberSaveable { mutableStateOf(false) }
    var showProfile by showProfileState
    // Number awaiting the CALL_PHONE permission result so it can be dialed afterwards.
    var pendingCallNumber by rememberSaveable { mutableStateOf<String?>(null) }
    // Ask for the notification permission at most once.
    var askedNotifications by rememberSaveable { mutableStateOf(false) }
    // A successful sign-in closes the login screen.
    LaunchedEffect(account) { if (account != null) showAuth = false }

    // Starts an intent, ignoring it when no app can handle it.
    val openExternal: (Intent) -> Unit = { intent ->
        try { context.startActivity(intent) } catch (_: android.content.ActivityNotFoundException) { }
    }

    // Catch up on anything that changed while away: re-read the OS role/permission
    // state, check for app updates, and finish any pending install.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // These run on every resume, including the first, so state changed in system settings
        // while the app was away shows up when it returns.
        viewModel.refreshDeviceState()
        phoneViewModel.refreshPermissions()
        viewModel.checkForUpdates()
        // The install step is given openExternal, so an intent it starts that no app can handle is
        // dropped instead of throwing.
        viewModel.resumePendingInstall(openExternal)
    }

    // Back from any other tab returns to the Phone tab; from there the system handles it.
    BackHandler(enabled = tab != Tab.PHONE) { tab = Tab.PHONE }

    // Returning from the system role dialog (or Settings) re-reads the live OS state.
    val roleLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { viewModel.refreshDeviceState() }
    // After the notification prompt is answered, device state is re-read. That change re-runs the
    // effect below, but askedNotifications is already true, so the prompt does not repeat.
    val notificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { viewModel.refreshDeviceState() }
    // When roleRequestIntent returns null nothing is launched; the elvis to Unit keeps the
    // lambda's type as () -> Unit.
    val requestRole = {
        viewModel.roleRequestIntent()?.let { roleLauncher.launch(it) } ?: Unit
    }
    // A contacts grant changes both the device state and the phone permissions, so both are
    // refreshed.
    val contactsPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        viewModel.refreshDeviceState()
        phoneViewModel.refreshPermissions()
    }
    val callLogPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { phoneViewModel.refreshPermissions() }
    // The number to dial is saved across process death, so a grant that arrives after the activity
    // is recreated can still place the call.
    val callPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        phoneViewModel.refreshPermissions()
        // The number is dialed only on a grant and is cleared either way, so a later grant from
        // elsewhere never dials a stale number.
        if (granted) pendingCallNumber?.let(phoneViewModel::call)
        pendingCallNumber = null
    }
    // Dials straight away when CALL_PHONE is held, otherwise requests it first.
    val dialNumber: (String) -> Unit = { number ->
        if (phonePermissions.call) {
            phoneViewModel.call(number)
        } else {
            pendingCallNumber = number
            callPermissionLauncher.launch(Manifest.permission.CALL_PHONE)
        }
    }
    val requestContacts = {
        contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
    }

    // With caller alerts on but notifications off, ask for the notification
    // permission once when the app is opened.
    LaunchedEffect(callPromptEnabled, device.notificationsAllowed) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip
        // the prompt. The flag is set before launching so a recomposition during the prompt cannot
        // launch it again.
        if (callPromptEnabled && !device.notificationsAllowed && !askedNotifications &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ) {
            askedNotifications = true
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // The live checkSelfPermission call guards against a device snapshot that is older than the
    // real grant state.
    val openNotificationSettings = {
        // Show the system permission prompt while the permission isn't granted;
        // otherwise open the app's notification settings.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !device.notificationsAllowed &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            context.startActivity(
                Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
            )
        }
    }

    // One host serves both message streams and is also passed to ProfileScreen, so snackbars show
    // there too.
    val snackbar = remember { SnackbarHostState() }
    // Messages arrive as string resource ids and are resolved here in the Compose layer.
    val messageText = message?.let { stringResource(it) }
    // Keyed on the text, so it restarts only when the text changes. showSnackbar suspends until
    // the snackbar is dismissed, and if a new message arrives first the effect is cancelled, so
    // clearMessage for the old text is skipped.
    LaunchedEffect(messageText) {
        messageText?.let {
            snackbar.showSnackbar(it)
            viewModel.clearMessage()
        }
    }
    // Account messages come as a value resolved by asString during composition and then go through
    // the same snackbar.
    val accountText = accountMessage?.asString()
    LaunchedEffect(accountText) {
        accountText?.let { snackbar.showSnackbar(it); accountViewModel.clearMessage() }
    }

    // Login and profile screens cover the whole app while shown.
    if (showAuth && account == null) {
        BackHandler { showAuth = false }
        AuthScreen(auth, accountViewModel) { showAuth = false }
        return
    }
    // Shown only with a signed-in account, so signing out hides the profile even while showProfile
    // is still true.
    if (showProfile && account != null) {
        BackHandler { showProfile = false }
        ProfileScreen(profile, accountViewModel, snackbar) { showProfile = false }
        return
    }

    // MainScreenContent receives the saveable MutableStates and State holders from
    // rememberUpdatedState. It returns a function that is then applied to the Scaffold padding,
    // and the holders let it read current values without being passed new arguments.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(stringResource(tab.label), fontWeight = FontWeight.SemiBold) },
                actions = {
                    if (tab == Tab.HISTORY && history.isNotEmpty()) {
                        // Only sets the flag. The actual clearing waits for the confirmation
                        // dialog composed at the end of this function.
                        IconButton(onClick = { confirmClear = true }) {
                            Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.action_clear))
                        }
                    }
                },
            )
        },
        bottomBar = {
            NavigationBar {
                // The bar's order follows the declaration order of the Tab entries.
                Tab.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = tab == entry,
                        onClick = { tab = entry },
                        icon = { TabIcon(entry) },
                        label = { Text(stringResource(entry.label), fontWeight = FontWeight.Medium) },
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            if (tab == Tab.NUMBERS) {
                // Opens the add sheet only from the Numbers tab; the flag is saveable, so an open
                // sheet survives rotation.
                ExtendedFloatingActionButton(
                    onClick = { showAdd = true },
                    icon = { Icon(Icons.Default.Add, contentDescription = null) },
                    text = { Text(stringResource(R.string.action_add_number)) },
                )
            }
        },
    ) { padding ->
        MainScreenContent(
            quickState, requestRole, viewModel, telemarketingLabel, context, showAddState, tabState, dialNumber,
            blockStateOf, rememberUpdatedState(rules), phoneViewModel, rememberUpdatedState(appPhotos),
            callLogPermissionLauncher, contactsPermissionLauncher, rememberUpdatedState(device), openNotificationSettings,
            requestContacts, showProfileState, accountViewModel, showAuthState, rememberUpdatedState(protectionEnabled),
            rememberUpdatedState(history), rememberUpdatedState(rejectedCount), rememberUpdatedState(aiMode),
            rememberUpdatedState(aiKnownNumbers), rememberUpdatedState(aiListUpdatedAt), rememberUpdatedState(aiRefreshing),
            rememberUpdatedState(hiddenOtherApps), rememberUpdatedState(phonePermissions), rememberUpdatedState(phoneRecents),
            rememberUpdatedState(phoneContacts), rememberUpdatedState(callPromptEnabled), rememberUpdatedState(showCallerCards),
            rememberUpdatedState(account), rememberUpdatedState(profile), rememberUpdatedState(lastSyncAt),
            rememberUpdatedState(sync),
        )(padding)
    }

    if (showAdd) {
        // Saving goes straight to the view model, and the sheet closes only through onDismiss.
        AddNumberSheet(
            onDismiss = { showAdd = false },
            onSave = viewModel::saveRule,
        )
    }

    // Shown while an update is available; progress and error come from the same update state, and
    // the download gets openExternal to launch the installer.
    update.available?.let { available ->
        UpdateDialog(
            update = available,
            progress = update.progress,
            error = update.error,
            onUpdate = { viewModel.downloadUpdate(openExternal) },
            onLater = viewModel::postponeUpdate,
        )
    }

    // Each of these dialogs is shown only while its field in the sync state is non-null. Since the
    // two fields are read separately, both dialogs compose if both are set.
    sync.conflict?.let { conflict ->
        BackupConflictDialog(
            summary = conflict,
            onKeepLocal = accountViewModel::keepThisPhone,
            onUseOnline = accountViewModel::useBackup,
            onDismiss = accountViewModel::dismissConflict,
        )
    }

    sync.restoreOffer?.let { offer ->
        RestoreOfferDialog(
            summary = offer,
            onRestore = accountViewModel::acceptRestoreOffer,
            onDismiss = accountViewModel::dismissRestoreOffer,
        )
    }

    // Dismissing resets the flag; onConfirm calls clearHistory directly.
    if (confirmClear) {
        ConfirmDialog(
            title = stringResource(R.string.clear_title),
            detail = stringResource(R.string.clear_detail),
            confirmLabel = stringResource(R.string.action_clear),
            onConfirm = viewModel::clearHistory,
            onDismiss = { confirmClear = false },
        )
    }
}

@Composable
private fun TabIcon(tab: Tab) {
    // This when covers every Tab entry as a statement on an enum, so adding an entry fails
    // compilation until an icon is given here.
    when (tab) {
        Tab.HOME -> Icon(Icons.Default.Home, contentDescription = null)
        Tab.PHONE -> Icon(Icons.Default.Call, contentDescription = null)
        Tab.NUMBERS -> Icon(painterResource(R.drawable.ic_block), contentDescription = null)
        Tab.HISTORY -> Icon(painterResource(R.drawable.ic_history), contentDescription = null)
        Tab.SETTINGS -> Icon(Icons.Default.Settings, contentDescription = null)
    }
}

/**
 * Starts the contact intent and shows a long toast instead of crashing when no installed app can
 * handle it.
 */
internal fun openContactScreen(context: Context, intent: Intent) {
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(
            context,
            R.string.contact_no_app,
            Toast.LENGTH_LONG,
        ).show()
    }
}
