/*
 * Holds the account screen's state as four flows: auth, sync, message and profile. The
 * repository's account and last-sync time are re-shared for the UI. Each action checks a busy flag
 * and sets it before launching a coroutine. AuthCallTask, SyncCallTask and PhotoCallTask then turn
 * an ApiException into error text and clear that flag in a finally block. Sign-up, and sign-in for
 * an unverified email, both stop at the VERIFY step with the password held in memory until verify
 * completes. A change of signed-in user, compared by userId, loads the profile, and signing out
 * resets it.
 */
package com.example.callblocker.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import android.app.Application
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.callblocker.R
import com.example.callblocker.data.AccountRepository
import com.example.callblocker.data.BackupConflict
import com.example.callblocker.data.BackupInfo
import com.example.callblocker.data.CallerCard
import com.example.callblocker.data.CardStyle
import com.example.callblocker.data.CardTheme
import com.example.callblocker.data.PhotoProcessor
import com.example.callblocker.data.remote.Account
import com.example.callblocker.data.remote.ApiException
import com.example.callblocker.appContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Compose‑side rendering of [UiText]. */
@Composable
fun UiText.asString(): String = when (this) {
    is UiText.Res -> stringResource(id, *args.toTypedArray())
    is UiText.Plural -> LocalContext.current.resources
        .getQuantityString(id, count, count)
    is UiText.Raw -> text
}

/** Sign-in flow, backup and sync state. */
class AccountViewModel(
    private val app: Application,
    private val repository: AccountRepository,
) : ViewModel() {

    /**
     * WhileSubscribed(5_000) keeps the repository flow collected for five seconds after the last
     * observer leaves. Until the repository emits, the value is null.
     */
    val account: StateFlow<Account?> =
        repository.account.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val lastSyncAt: StateFlow<Long?> =
        repository.lastSyncAt.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * The mutable flows are internal so the task classes and AccountChangeCollector can write them
     * directly; the UI only sees the read-only views.
     */
    internal val _auth = MutableStateFlow(AuthUiState())
    val auth: StateFlow<AuthUiState> = _auth.asStateFlow()

    internal val _sync = MutableStateFlow(SyncUiState())
    val sync: StateFlow<SyncUiState> = _sync.asStateFlow()

    /**
     * Holds one pending message until clearMessage sets it to null; a newer message replaces an
     * unread one.
     */
    internal val _message = MutableStateFlow<UiText?>(null)
    val message: StateFlow<UiText?> = _message.asStateFlow()

    internal val _profile = MutableStateFlow(ProfileUiState())
    val profile: StateFlow<ProfileUiState> = _profile.asStateFlow()

    init {
        // Reacts once per change of the signed-in user.
        viewModelScope.launch {
            // Keying on userId means a new Account object for the same user does not reload the
            // profile. Going from null to a user loads it, and going from a user to null resets
            // it.
            repository.account
                .distinctUntilChangedBy { it?.userId }
                .collect(AccountChangeCollector(this@AccountViewModel))
        }
    }

    /** URI to hand to the camera. */
    val captureUri: Uri
        get() = FileProvider.getUriForFile(
            app, "${app.packageName}.fileprovider", repository.captureFile,
        )

    /**
     * Clears error and info so text from the previous step does not show on the new one.
     */
    fun goTo(step: AuthStep) {
        _auth.update { it.copy(step = step, error = null, info = null) }
    }

    fun signIn(email: String, password: String) = authCall {
        try {
            repository.signIn(email.trim(), password)
            onSignedIn()
        } catch (e: ApiException) {
            // Only this code leads to the VERIFY step; any other ApiException is rethrown so
            // AuthCallTask shows it as the auth error.
            if (e.code == "email_not_verified") {
                // Keep the password in memory only long enough to finish verifying.
                pendingPassword = password
                _auth.update {
                    it.copy(
                        email = email.trim(),
                        step = AuthStep.VERIFY,
                        info = UiText.Res(R.string.auth_code_sent, listOf(email.trim())),
                    )
                }
            } else throw e
        }
    }

    fun signUp(email: String, password: String) = authCall {
        // If register throws, pendingPassword stays unset and the step does not change.
        repository.register(email.trim(), password)
        pendingPassword = password
        _auth.update {
            it.copy(
                email = email.trim(),
                step = AuthStep.VERIFY,
                info = UiText.Res(R.string.auth_code_sent, listOf(email.trim())),
            )
        }
    }

    fun verify(code: String) = authCall {
        val password = pendingPassword
        // A null password means no sign-up or unverified sign-in has stored one since the last
        // successful sign-in. Returning here still clears busy through AuthCallTask's finally
        // block.
        if (password == null) {
            _auth.update {
                it.copy(
                    step = AuthStep.SIGN_UP,
                    error = UiText.Res(R.string.auth_enter_password_again),
                )
            }
            return@authCall
        }
        // Uses the email stored in auth state when the VERIFY step was entered, not a fresh input.
        repository.verifyEmail(_auth.value.email, code.trim(), password)
        onSignedIn()
    }

    fun resendCode() = authCall {
        repository.resendCode(_auth.value.email)
        _auth.update { it.copy(info = UiText.Res(R.string.auth_code_resent)) }
    }

    /**
     * Stores the email so confirmReset can send it along with the code.
     */
    fun requestReset(email: String) = authCall {
        repository.requestPasswordReset(email.trim())
        _auth.update {
            it.copy(
                email = email.trim(),
                step = AuthStep.RESET_CONFIRM,
                info = UiText.Res(R.string.auth_code_sent, listOf(email.trim())),
            )
        }
    }

    /**
     * A successful reset does not sign the user in; it returns to SIGN_IN with a confirmation
     * note.
     */
    fun confirmReset(code: String, newPassword: String) = authCall {
        repository.confirmPasswordReset(_auth.value.email, code.trim(), newPassword)
        _auth.update {
            it.copy(step = AuthStep.SIGN_IN, info = UiText.Res(R.string.auth_password_changed))
        }
    }

    /**
     * Resetting auth to a fresh AuthUiState drops the step, email and busy flags together.
     */
    private suspend fun onSignedIn() {
        pendingPassword = null
        _auth.value = AuthUiState()
        _message.value = UiText.Res(R.string.account_signed_in)
        // Offer a restore when the account already has a backup with rules.
        runCatching {
            // An ApiException here only means no offer is made. Any other failure, including
            // cancellation, is rethrown by onFailure.
            val backup = repository.fetchBackup()
            if (backup.snapshot.rules.isNotEmpty()) {
                _sync.update { it.copy(restoreOffer = backup) }
            }
        }.onFailure { if (it !is ApiException) throw it }
    }

    /** Runs one credential call at a time; a call while another is busy is ignored. */
    private fun authCall(block: suspend () -> Unit) {
        // A call made while busy is dropped, not queued.
        if (_auth.value.busy) return
        _auth.update { it.copy(busy = true, error = null, info = null) }
        viewModelScope.launch(block = AuthCallTask(block, this))
    }

    /**
     * Both run through syncCall, so only one backup or restore runs at a time.
     */
    fun backUp() = syncCall { upload(baseRevision = null) }
    fun restore() = syncCall { restoreFrom(null) }
    /**
     * The conflict is cleared before the upload, so the choice dialog closes immediately.
     */
    fun keepThisPhone() {
        val conflict = _sync.value.conflict ?: return
        _sync.update { it.copy(conflict = null) }
        // Upload on top of the server's revision so this phone's data wins.
        syncCall { upload(baseRevision = conflict.revision) }
    }

    fun useBackup() {
        val conflict = _sync.value.conflict ?: return
        _sync.update { it.copy(conflict = null) }
        // Restores the server backup carried in the conflict, replacing this phone's data with it.
        syncCall { restoreFrom(conflict) }
    }

    fun dismissConflict() = _sync.update { it.copy(conflict = null) }

    fun acceptRestoreOffer() {
        val offer = _sync.value.restoreOffer ?: return
        _sync.update { it.copy(restoreOffer = null) }
        syncCall { restoreFrom(offer) }
    }

    fun dismissRestoreOffer() { _sync.update { it.copy(restoreOffer = null) } }

    /**
     * BackupConflict is handled here and not in SyncCallTask. It stores the server's BackupInfo
     * for keepThisPhone or useBackup, and the success message is only set when the upload goes
     * through.
     */
    private suspend fun upload(baseRevision: Long?) {
        try {
            repository.backUp(baseRevision)
            _message.value = UiText.Res(R.string.backup_done)
        } catch (e: BackupConflict) {
            _sync.update { it.copy(conflict = e.server) }
        }
    }

    private suspend fun restoreFrom(backup: BackupInfo?) {
        // The count picks the plural form and also fills its placeholder. For example, 3 selects
        // the form for 3 and renders the number 3.
        val count = repository.restore(backup)
        _message.value = UiText.Plural(
            R.plurals.restore_done, count,
        )
    }

    /**
     * Same pattern as authCall. deleteAccount checks the same busy flag, so a deletion and a sync
     * never overlap.
     */
    private fun syncCall(block: suspend () -> Unit) {
        if (_sync.value.busy) return
        _sync.update { it.copy(busy = true) }
        viewModelScope.launch(block = SyncCallTask(block, this))
    }

    fun loadProfile() {
        // The profile text is published before the photo is fetched, so the form can fill in while
        // the photo downloads. If decode returns null, the photo stays null. On failure, earlier
        // values are kept and only error is set.
        if (_profile.value.loading) return
        _profile.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val profile = repository.profile()
                _profile.update { it.copy(profile = profile) }
                val bytes = repository.photo(profile)
                val photo = bytes?.let { decode(it) }
                _profile.update { it.copy(photo = photo) }
            } catch (e: ApiException) {
                _profile.update { it.copy(error = errorText(e)) }
            } finally {
                _profile.update { it.copy(loading = false) }
            }
        }
    }

    /** One save for everything -- the profile remains a single document. */
    fun saveProfile(
        displayName: String,
        dateOfBirth: java.time.LocalDate?,
        city: String,
        country: String,
        callerNumber: String,
        callerCardEnabled: Boolean,
        cardTheme: CardTheme,
        cardStyle: com.example.callblocker.data.CardStyle,
    ) {
        // The saving flag is separate from loading and photoBusy, so a save is not blocked by a
        // photo upload.
        if (_profile.value.saving) return
        _profile.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            try {
                val updated = repository.updateProfile(
                    displayName, dateOfBirth, city, country, callerNumber, callerCardEnabled,
                    cardTheme, cardStyle,
                )
                _profile.update { it.copy(profile = updated) }
                _message.value = UiText.Res(R.string.profile_saved)
            } catch (e: ApiException) {
                _profile.update { it.copy(error = errorText(e)) }
            } finally {
                _profile.update { it.copy(saving = false) }
            }
        }
    }

    fun setPhoto(uri: Uri) = photoCall {
        // An UnreadablePhoto thrown while preparing is reported by PhotoCallTask as
        // photo_unreadable. The prepared bytes are decoded locally rather than downloaded again.
        val bytes = PhotoProcessor.prepare(app.contentResolver, uri)
        val profile = repository.uploadPhoto(bytes)
        _profile.update { it.copy(profile = profile, photo = decode(bytes)) }
        _message.value = UiText.Res(R.string.photo_updated)
    }

    fun removePhoto() = photoCall {
        // No message is set on success, unlike setPhoto.
        val profile = repository.removePhoto()
        _profile.update { it.copy(profile = profile, photo = null) }
    }

    /** Render the owner's caller card from the current unsaved form values. */
    fun previewCard(name: String, city: String, theme: CardTheme, style: CardStyle) {
        val overlay = app.appContainer.callerCards
        // Nothing to preview without a loaded profile.
        val profile = _profile.value.profile ?: return
        // If fetching the photo fails, the preview is built without a photo instead of being
        // skipped.
        viewModelScope.launch {
            val photo = try {
                repository.photo(profile)
            } catch (_: ApiException) {
                null
            }
            // A blank name falls back to the email.
            val preview = CallerCard(
                name.trim().ifBlank { profile.email },
                city.trim(), false, photo, theme, style,
            )
            overlay.preview(preview)
        }
    }

    private fun photoCall(block: suspend () -> Unit) {
        if (_profile.value.photoBusy) return
        _profile.update { it.copy(photoBusy = true, error = null) }
        viewModelScope.launch(block = PhotoCallTask(block, this))
    }

    /** Decoded on the default dispatcher. */
    private suspend fun decode(bytes: ByteArray): ImageBitmap? =
        withContext(Dispatchers.Default, DecodeImageTask(bytes))

    /**
     * The profile is not reset here. The account flow's switch to null reaches
     * AccountChangeCollector, which resets it.
     */
    fun signOut() {
        viewModelScope.launch {
            repository.signOut()
            _message.value = UiText.Res(R.string.account_signed_out)
        }
    }

    // onDeleted runs only after the server call succeeded.
    fun deleteAccount(password: String, onDeleted: () -> Unit) {
        if (_sync.value.busy) return
        // Deletion errors go to deleteError, separate from the general message, so the delete
        // dialog can show them.
        _sync.update { it.copy(busy = true, deleteError = null) }
        viewModelScope.launch {
            try {
                repository.deleteAccount(password)
                _message.value = UiText.Res(R.string.account_deleted)
                onDeleted()
            } catch (e: ApiException) {
                _sync.update { it.copy(deleteError = errorText(e)) }
            } finally {
                _sync.update { it.copy(busy = false) }
            }
        }
    }

    fun clearDeleteError() = _sync.update { it.copy(deleteError = null) }
    fun clearMessage() { _message.value = null }

    /**
     * Codes are checked before the message. For example, code "network" maps to error_network
     * whatever its message. Any other code with a blank message maps to error_generic, and a
     * non-blank message is shown as written.
     */
    internal fun errorText(e: ApiException): UiText = when {
        e.code == "network" -> UiText.Res(R.string.error_network)
        e.code == "signed_out" -> UiText.Res(R.string.error_signed_out)
        e.message.isBlank() -> UiText.Res(R.string.error_generic)
        else -> UiText.Raw(e.message)
    }

    // In memory only.
    private var pendingPassword: String? = null
}
