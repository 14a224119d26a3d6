/*
 * Renders the body of the main screen: a box that fills the space, is inset by the padding the
 * caller passes in, and shows one of five screens chosen by the current tab. The class receives
 * callbacks, view models, permission launchers and Compose State holders. Property delegates read
 * those holders, so each recomposition sees their latest values, and writes to the mutable ones
 * flow back to whoever owns that state. Each screen gets plain values plus lambdas that route user
 * actions to MainViewModel, AccountViewModel, PhoneViewModel or Android intents. The caller
 * invokes the instance like a composable function, passing the padding.
 */
package com.example.callblocker.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import com.example.callblocker.data.NumberRuleEntity
import com.example.callblocker.data.OtherCallerIdApps
import com.example.callblocker.data.PhoneContact
import com.example.callblocker.data.RecentCall
import com.example.callblocker.data.ScreeningEventEntity
import com.example.callblocker.data.remote.Account
import com.example.callblocker.domain.AiMode
import com.example.callblocker.domain.RuleType
import com.example.callblocker.ui.phone.BlockState
import com.example.callblocker.ui.phone.NumberActions
import com.example.callblocker.ui.phone.PhonePermissions
import com.example.callblocker.ui.phone.PhoneScreen
import com.example.callblocker.ui.phone.PhoneViewModel

/** The tab-content area of [MainScreen] — the selected tab inside a full-size `Box`. */
internal class MainScreenContent(
    private val quickBlock: QuickBlockState,
    private val requestRole: () -> Unit,
    private val viewModel: MainViewModel,
    private val telemarketingLabel: String,
    private val context: Context,
    showAddSheetState: MutableState<Boolean>,
    tabState: MutableState<Tab>,
    private val placeCall: (String) -> Unit,
    private val blockStateOf: (String) -> BlockState,
    rulesState: State<List<NumberRuleEntity>>,
    private val phoneViewModel: PhoneViewModel,
    appPhotosState: State<Map<String, ImageBitmap>>,
    private val callLogLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val contactsLauncher: ManagedActivityResultLauncher<String, Boolean>,
    deviceState: State<DeviceState>,
    private val requestNotifications: () -> Unit,
    private val requestContacts: () -> Unit,
    showProfileState: MutableState<Boolean>,
    private val accountViewModel: AccountViewModel,
    showAuthState: MutableState<Boolean>,
    protectionEnabledState: State<Boolean>,
    historyState: State<List<ScreeningEventEntity>>,
    rejectedCountState: State<Int>,
    aiModeState: State<AiMode>,
    aiKnownNumbersState: State<Int>,
    aiListUpdatedAtState: State<Long?>,
    aiRefreshingState: State<Boolean>,
    hiddenOtherAppsState: State<Set<String>>,
    phonePermissionsState: State<PhonePermissions>,
    recentCallsState: State<List<RecentCall>>,
    phoneContactsState: State<List<PhoneContact>>,
    callPromptEnabledState: State<Boolean>,
    showCallerCardsState: State<Boolean>,
    accountState: State<Account?>,
    profileState: State<ProfileUiState>,
    lastSyncAtState: State<Long?>,
    syncState: State<SyncUiState>,
) {
    // Reading a delegated property reads State.value, so using these inside invoke subscribes the
    // composition to changes. Assigning showAddSheet, tab, showProfile or showAuth writes into the
    // MutableState the caller passed in, which is how this class opens sheets and switches tabs
    // for its owner.
    private var showAddSheet by showAddSheetState
    private var tab by tabState
    // The val delegates are read-only views of state produced elsewhere; this class never changes
    // them and only hands their current values to the screens.
    private val rules by rulesState
    private val appPhotos by appPhotosState
    private val device by deviceState
    private var showProfile by showProfileState
    private var showAuth by showAuthState
    private val protectionEnabled by protectionEnabledState
    private val history by historyState
    private val rejectedCount by rejectedCountState
    private val aiMode by aiModeState
    private val aiKnownNumbers by aiKnownNumbersState
    private val aiListUpdatedAt by aiListUpdatedAtState
    private val aiRefreshing by aiRefreshingState
    private val hiddenOtherApps by hiddenOtherAppsState
    private val phonePermissions by phonePermissionsState
    private val recentCalls by recentCallsState
    private val phoneContacts by phoneContactsState
    private val callPromptEnabled by callPromptEnabledState
    private val showCallerCards by showCallerCardsState
    private val account by accountState
    private val profile by profileState
    private val lastSyncAt by lastSyncAtState
    private val sync by syncState

// Called with the padding from the enclosing layout; all tab content is drawn inside it.
@Composable
operator fun invoke(padding: PaddingValues) {
    // The box takes the whole space first and then applies the padding, so each screen is laid out
    // inside the insets and anchored at the top start corner.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        contentAlignment = Alignment.TopStart,
    ) {
                    // The tab read here is a delegated MutableState, so when a callback such as
                    // onSeeHistory assigns tab, this block recomposes and shows the other screen.
                    when (tab) {
                        // The caller-id banner shows the first detected other caller-id app whose
                        // package name is not in hiddenOtherApps. For example, with apps A and B
                        // detected and A hidden, B is shown; if every app is hidden or none is
                        // detected, app is null. The telemarketing toggle also passes
                        // telemarketingLabel along with the new value.
                        Tab.HOME -> HomeScreen(
                            device = device,
                            protectionOn = protectionEnabled,
                            rules = rules,
                            history = history,
                            blockedCount = rejectedCount,
                            quickBlock = quickBlock,
                            onSetUp = requestRole,
                            onProtectionChange = viewModel::setProtectionEnabled,
                            onHiddenChange = viewModel::setBlockHidden,
                            onInternationalChange = viewModel::setBlockInternational,
                            onUnknownChange = viewModel::setStrictMode,
                            onTelemarketingChange = { viewModel.setTelemarketingBlocked(it, telemarketingLabel) },
                            aiMode = aiMode,
                            aiCount = aiKnownNumbers,
                            aiTimestamp = aiListUpdatedAt,
                            aiRefreshing = aiRefreshing,
                            onAiModeChange = viewModel::setAiMode,
                            onAiRefresh = viewModel::refreshAiList,
                            app = device.otherCallerIdApps
                                .firstOrNull { it.packageName !in hiddenOtherApps },
                            onOpenOtherAppSettings = { context.startActivity(OtherCallerIdApps.settingsIntent(it)) },
                            onHideOtherApp = viewModel::hideOtherApp,
                            onAddNumber = { showAddSheet = true },
                            onSeeHistory = { tab = Tab.HISTORY },
                        )
                        // Number actions build rules with an empty label, a non-prefix match and a
                        // no-op completion callback. photoFor returns null without normalizing
                        // when no photos are loaded, and also returns null when normalize yields
                        // null, so the lookup key is always the normalized number.
                        Tab.PHONE -> PhoneScreen(
                            permissions = phonePermissions,
                            recents = recentCalls,
                            contacts = phoneContacts,
                            regionCode = device.regionCode,
                            onCall = placeCall,
                            actions = NumberActions(
                                state = { raw -> blockStateOf(raw) },
                                onUnblock = {
                                    val canonical = viewModel.normalize(it)
                                    rules.firstOrNull {
                                        // Unblock removes only an exact, non-prefix BLOCK rule for
                                        // the same canonical number. A prefix rule or a TRUST rule
                                        // for that number stays, and if nothing matches, nothing
                                        // is deleted. Only the first matching rule is removed, so
                                        // any duplicate exact block rules would remain.
                                        !it.isPrefix && it.type == RuleType.BLOCK && it.canonicalNumber == canonical
                                    }?.let { viewModel.deleteRule(it.id) }
                                },
                                onAllow = { viewModel.saveRule(it, "", RuleType.TRUST, isPrefix = false) {} },
                                onBlock = { viewModel.saveRule(it, "", RuleType.BLOCK, isPrefix = false) {} },
                                onAddContact = { openContactScreen(context, phoneViewModel.newContactIntent(it)) },
                                onExistingContact = { number ->
                                    openContactScreen(context, phoneViewModel.addToContactIntent(number))
                                },
                                onReport = viewModel::reportNumber,
                                // Photos the app already holds, keyed by normalized number.
                                photoFor = { number ->
                                    if (appPhotos.isEmpty()) null
                                    else viewModel.normalize(number)?.let { appPhotos[it] }
                                },
                            ),
                            onAllowCallLog = {
                                callLogLauncher.launch(Manifest.permission.READ_CALL_LOG)
                            },
                            onAllowContacts = {
                                contactsLauncher.launch(Manifest.permission.READ_CONTACTS)
                            },
                        )
                        // The add button here and onAddNumber on the home screen both set the same
                        // showAddSheet flag, so they open the same sheet.
                        Tab.NUMBERS -> NumbersScreen(
                            rules = rules,
                            regionCode = device.regionCode,
                            onAddRule = { showAddSheet = true },
                            onDeleteRule = viewModel::deleteRule,
                        )
                        // Both clearing history and reporting an AI verdict go straight to
                        // MainViewModel, and the list refreshes through historyState.
                        Tab.HISTORY -> HistoryScreen(
                            history = history,
                            regionCode = device.regionCode,
                            onClear = viewModel::clearHistory,
                            onReportAi = viewModel::reportAi,
                        )
                        // The overlay action opens the system overlay-permission page for this
                        // app's own package via a package: URI. Sign-in sets the auth step before
                        // showing the auth UI, so it opens on the sign-in step. The update check
                        // passes manual = true. Enabling the call prompt also requests
                        // notification permission when it is not yet granted.
                        Tab.SETTINGS -> SettingsScreen(
                            device = device,
                            protectionEnabled = protectionEnabled,
                            onProtectionChange = viewModel::setProtectionEnabled,
                            callPromptEnabled = callPromptEnabled,
                            onCallPromptChange = { on ->
                                viewModel.setCallPromptEnabled(on)
                                // Turning the prompt on asks for notification permission if it is missing.
                                if (on && !device.notificationsAllowed) requestNotifications()
                            },
                            showCallerCards = showCallerCards,
                            onShowCallerCardsChange = viewModel::setShowCallerCards,
                            onAllowOverlay = {
                                context.startActivity(
                                    Intent(
                                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:${context.packageName}"),
                                    ),
                                )
                            },
                            onSetUpScreening = requestRole,
                            onAllowNotifications = requestNotifications,
                            onRequestContacts = requestContacts,
                            account = account,
                            profile = profile,
                            onOpenProfile = { showProfile = true },
                            lastBackup = lastSyncAt,
                            sync = sync,
                            onSignIn = {
                                accountViewModel.goTo(AuthStep.SIGN_IN)
                                showAuth = true
                            },
                            onBackUp = accountViewModel::backUp,
                            onRestore = accountViewModel::restore,
                            onSignOut = accountViewModel::signOut,
                            onDeleteAccount = accountViewModel::deleteAccount,
                            onClearDeleteError = accountViewModel::clearDeleteError,
                            onCheckUpdates = { viewModel.checkForUpdates(manual = true) },
                        )
                    }
    }
}
}
