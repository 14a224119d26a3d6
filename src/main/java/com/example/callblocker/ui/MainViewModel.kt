/*
 * Backs the main screen by exposing settings, rules and history as StateFlows and by turning UI
 * actions into viewModelScope coroutines that call the app container. Results reach the UI as
 * string-resource ids in message, which stays set until clearMessage runs or the next message
 * replaces it. Device facts are sampled only by refreshDeviceState, and normalize takes its region
 * from that snapshot. Update state moves from checkForUpdates through downloadUpdate to
 * resumePendingInstall, all inside update.
 */
package com.example.callblocker.ui

import android.app.Application
import android.app.role.RoleManager
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.callblocker.AppContainer
import com.example.callblocker.R
import com.example.callblocker.data.NumberRuleEntity
import com.example.callblocker.data.OtherCallerIdApps
import com.example.callblocker.data.SaveRuleResult
import com.example.callblocker.data.ScreeningEventEntity
import com.example.callblocker.data.remote.ApiException
import com.example.callblocker.domain.RuleType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Twelve hours in milliseconds (12 * 60 * 60 * 1000 = 43,200,000): the minimum gap between
 * automatic update checks.
 */
private const val UPDATE_CHECK_INTERVAL_MS = 12 * 60 * 60 * 1000L

class MainViewModel(
    private val app: Application,
    internal val container: AppContainer,
) : ViewModel() {

    /**
     * getSystemService may return null, and every use goes through ?. so that the role checks then
     * read false and roleRequestIntent returns null.
     */
    private val roleManager = app.getSystemService(RoleManager::class.java)

    /**
     * This is replaced as a whole by refreshDeviceState and holds DeviceState() defaults until the
     * first refresh, which also affects the region used by normalize.
     */
    private val _device = MutableStateFlow(DeviceState())
    val device: StateFlow<DeviceState> = _device.asStateFlow()

    /**
     * Holds a string resource id, or null when there is nothing to show. A new message overwrites
     * one that has not been read yet.
     */
    private val _message = MutableStateFlow<Int?>(null)
    val message: StateFlow<Int?> = _message.asStateFlow()

    /**
     * Each stateIn keeps upstream collection running for 5 seconds after the last subscriber
     * leaves, so a brief gap does not restart it. The last argument is the value shown before the
     * first emission.
     */
    val protectionEnabled: StateFlow<Boolean> =
        container.settings.protectionEnabled.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    /**
     * Strict mode, blockHidden and blockInternational are read from the active rule set rather
     * than from settings, and each reads false when there is no rule set.
     */
    val strictMode: StateFlow<Boolean> =
        StrictModeFlow(container.rules.activeRuleSet)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    val aiMode: StateFlow<com.example.callblocker.domain.AiMode> =
        container.settings.aiMode.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), com.example.callblocker.domain.AiMode.WARN)

    val aiKnownNumbers: StateFlow<Int> =
        container.aiList.count.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    val aiListUpdatedAt: StateFlow<Long?> =
        container.settings.aiListUpdatedAt.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val _aiRefreshing = MutableStateFlow(false)
    val aiRefreshing: StateFlow<Boolean> = _aiRefreshing.asStateFlow()

    val hiddenOtherApps: StateFlow<Set<String>> =
        container.settings.hiddenOtherApps.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    fun hideOtherApp(packageName: String) {
        viewModelScope.launch { container.settings.hideOtherApp(packageName) }
    }

    val showCallerCards: StateFlow<Boolean> =
        container.settings.showCallerCards.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    fun setShowCallerCards(enabled: Boolean) {
        viewModelScope.launch { container.settings.setShowCallerCards(enabled) }
    }

    val callPromptEnabled: StateFlow<Boolean> =
        container.settings.callPromptEnabled.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    val blockHidden: StateFlow<Boolean> =
        BlockHiddenFlow(container.rules.activeRuleSet)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    val blockInternational: StateFlow<Boolean> =
        BlockInternationalFlow(container.rules.activeRuleSet)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    val rules: StateFlow<List<NumberRuleEntity>> =
        container.rules.activeRules.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val history: StateFlow<List<ScreeningEventEntity>> =
        container.history.recent().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val rejectedCount: StateFlow<Int> =
        container.history.count().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /**
     * Builds one new DeviceState from role availability and holding, contact permission, region,
     * notification permission, caller-card ability and installed caller-ID apps. Nothing in this
     * class calls it, so the UI decides when to resample.
     */
    fun refreshDeviceState() {
        viewModelScope.launch {
            // The arguments are positional, so their order must match DeviceState's constructor
            // parameters.
            _device.value = DeviceState(
                roleManager?.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) == true,
                roleManager?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true,
                container.contacts.hasPermission(),
                container.settings.regionCode(),
                NotificationManagerCompat.from(app).areNotificationsEnabled(),
                container.callerCards.canShow(),
                OtherCallerIdApps.installed(app),
            )
        }
    }

    fun roleRequestIntent(): Intent? =
        roleManager?.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)

    fun setProtectionEnabled(enabled: Boolean) {
        viewModelScope.launch { container.settings.setProtectionEnabled(enabled) }
    }

    fun setStrictMode(enabled: Boolean) {
        viewModelScope.launch { container.rules.setStrictMode(enabled) }
    }

    fun setAiMode(mode: com.example.callblocker.domain.AiMode) {
        viewModelScope.launch { container.settings.setAiMode(mode) }
    }

    /**
     * The flag is checked and set before launch, so a call made while a refresh is still running
     * returns at once. finally clears the flag even when refresh throws something other than
     * ApiException.
     */
    fun refreshAiList() {
        if (_aiRefreshing.value) return
        _aiRefreshing.value = true
        viewModelScope.launch {
            try {
                container.aiList.refresh()
                _message.value = R.string.ai_list_updated
            } catch (error: ApiException) {
                _message.value = R.string.error_network
            } finally {
                _aiRefreshing.value = false
            }
        }
    }

    /**
     * The number is sent exactly as given. For an ApiException, the code "signed_out" asks the
     * user to sign in, and any other code shows the network error.
     */
    fun reportAi(number: String) {
        viewModelScope.launch {
            _message.value = try {
                container.account.reportAiNumber(number)
                R.string.report_sent
            } catch (error: ApiException) {
                when (error.code) {
                    "signed_out" -> R.string.report_needs_sign_in
                    else -> R.string.error_network
                }
            }
        }
    }

    /** Reports a number as held on the phone (the call log's own format), normalised with the device's region. */
    fun reportNumber(number: String) = reportAi(normalize(number) ?: number)

    fun setCallPromptEnabled(enabled: Boolean) {
        viewModelScope.launch { container.settings.setCallPromptEnabled(enabled) }
    }

    fun setBlockHidden(enabled: Boolean) {
        viewModelScope.launch { container.rules.setBlockHidden(enabled) }
    }

    fun setBlockInternational(enabled: Boolean) {
        viewModelScope.launch { container.rules.setBlockInternational(enabled) }
    }

    /**
     * Passes a SetTelemarketingBlockedTask object, not a lambda, as the coroutine body.
     */
    fun setTelemarketingBlocked(enabled: Boolean, label: String) {
        viewModelScope.launch(block = SetTelemarketingBlockedTask(enabled, this, label))
    }

    fun saveRule(
        number: String,
        label: String,
        type: RuleType,
        isPrefix: Boolean,
        onResult: (SaveRuleResult) -> Unit,
    ) {
        viewModelScope.launch {
            // The region is read from settings at save time, not from the device snapshot, so
            // saving does not depend on refreshDeviceState having run.
            val region = container.settings.regionCode()
            val result = container.rules.saveRule(number, label, type, region, isPrefix)
            // InvalidNumber posts no message; the caller learns of it through onResult.
            if (result != SaveRuleResult.InvalidNumber) {
                _message.value = messageFor(result)
            }
            // onResult runs for every result, including InvalidNumber, after any message has been
            // posted.
            onResult(result)
        }
    }

    fun deleteRule(ruleId: Long) {
        viewModelScope.launch { container.rules.deleteRule(ruleId) }
    }

    fun clearHistory() {
        viewModelScope.launch { container.history.clear(container.rules.activeRuleSetId()) }
    }

    fun clearMessage() {
        _message.value = null
    }

    /**
     * Uses the region from the last device snapshot. A null result lets reportNumber fall back to
     * the raw text.
     */
    fun normalize(raw: String): String? =
        container.normalizer.normalize(raw, _device.value.regionCode)

    /**
     * Because this when has no else branch, any new SaveRuleResult case needs a branch here. The
     * InvalidNumber branch exists only to make the when exhaustive, since saveRule never posts it.
     */
    private fun messageFor(result: SaveRuleResult): Int = when (result) {
        SaveRuleResult.Added, SaveRuleResult.LabelUpdated -> R.string.msg_added
        SaveRuleResult.Changed -> R.string.msg_changed
        SaveRuleResult.Unchanged -> R.string.msg_unchanged
        SaveRuleResult.InvalidNumber -> R.string.msg_invalid
    }

    // ---- Update ----

    private val _update = MutableStateFlow(UpdateUiState())
    val update: StateFlow<UpdateUiState> = _update.asStateFlow()

    /** Epoch-millis of the last update check; automatic checks run at most every 12 hours. */
    private var lastUpdateCheck: Long = 0

    /**
     * lastUpdateCheck starts at 0, so the first automatic check always runs, and manual checks
     * skip the interval. Example: after a check at time t, an automatic call at t + 11 h returns
     * early, while one at t + 12 h goes ahead.
     */
    fun checkForUpdates(manual: Boolean = false) {
        val now = System.currentTimeMillis()
        // Automatic checks are skipped within 12 hours of the previous one.
        if (!manual && now - lastUpdateCheck < UPDATE_CHECK_INTERVAL_MS) return
        // The timestamp is recorded before the network call, so a failed automatic check still
        // waits the full interval, and a manual check resets the interval too.
        lastUpdateCheck = now

        viewModelScope.launch {
            val available = try {
                container.updater.check()
            } catch (error: ApiException) {
                // Network errors are reported only for manual checks.
                if (manual) _message.value = R.string.error_network
                return@launch
            }
            // A found update replaces the whole state, resetting progress, error and
            // pendingInstall to their defaults. A null result stays silent unless the check was
            // manual.
            if (available != null) {
                _update.value = UpdateUiState(available = available)
            } else if (manual) {
                _message.value = R.string.update_none
            }
        }
    }

    fun postponeUpdate() {
        _update.value = UpdateUiState()
    }

    /** Starts the download and, once it succeeds, hands the package to the installer. */
    fun downloadUpdate(onReady: (android.content.Intent) -> Unit) {
        // Does nothing when no update is offered. Setting progress to 0 before launch shows at
        // once that the download has started.
        val available = _update.value.available ?: return
        _update.value = _update.value.copy(progress = 0f, error = null)
        viewModelScope.launch {
            try {
                // Each progress callback copies the current state and changes only progress.
                // Setting progress to null afterwards marks the download as finished.
                val apk = container.updater.download(available) { fraction ->
                    _update.value = _update.value.copy(progress = fraction)
                }
                _update.value = _update.value.copy(progress = null)
                // If installing is allowed, onReady gets the installer intent. Otherwise the file
                // is kept in pendingInstall, onReady gets the permission intent, and
                // resumePendingInstall finishes later.
                if (container.updater.canInstall()) {
                    onReady(container.updater.installIntent(apk))
                } else {
                    // Without permission to install from this app, keep the file and ask for it first.
                    _update.value = _update.value.copy(pendingInstall = apk)
                    onReady(container.updater.allowInstallIntent())
                }
            } catch (error: com.example.callblocker.data.UpdateFailed) {
                // The exception message "checksum" selects the checksum error, and any other
                // message selects the generic failure.
                _update.value = _update.value.copy(
                    progress = null,
                    error = when (error.message) {
                        "checksum" -> R.string.update_checksum
                        else -> R.string.update_failed
                    },
                )
            }
        }
    }

    /**
     * Does nothing without a pending file. If permission is still missing, the file stays pending
     * so a later call can try again.
     */
    fun resumePendingInstall(onReady: (android.content.Intent) -> Unit) {
        val apk = _update.value.pendingInstall ?: return
        if (container.updater.canInstall()) {
            // pendingInstall is cleared before onReady, so a repeated call cannot hand the same
            // file to the installer twice.
            _update.value = _update.value.copy(pendingInstall = null)
            onReady(container.updater.installIntent(apk))
        }
    }
}
