package com.example.callblocker.ui.phone

import android.content.Intent
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.callblocker.data.AccountRepository
import com.example.callblocker.data.CallerPhotoCache
import com.example.callblocker.data.PhoneContact
import com.example.callblocker.data.PhoneRepository
import com.example.callblocker.data.RecentCall
import com.example.callblocker.data.SettingsRepository
import com.example.callblocker.data.remote.ApiException
import com.example.callblocker.domain.PhoneNumberNormalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

/**
 * Drives the Phone section. Tracks three permission flags separately:
 *
 *  - [recents] requires `READ_CALL_LOG`. Empty list when missing.
 *  - [contacts] requires `READ_CONTACTS`. Empty list when missing.
 *  - Call actions require `CALL_PHONE`, reported through [permissions].
 *
 * [refreshPermissions] re-reads the permission state.
 */
class PhoneViewModel(
    private val phone: PhoneRepository,
    private val account: AccountRepository,
    private val normalizer: PhoneNumberNormalizer,
    private val settings: SettingsRepository,
) : ViewModel() {
    private val _permissions = MutableStateFlow(readPermissions())
    val permissions: StateFlow<PhonePermissions> = _permissions.asStateFlow()

    val recents: StateFlow<List<RecentCall>> =
        _permissions
            .flatMapLatest { permissions ->
                if (permissions.callLog) {
                    phone.observeRecents()
                } else {
                    flowOf(emptyList())
                }
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val contacts: StateFlow<List<PhoneContact>> =
        _permissions
            .flatMapLatest { permissions ->
                if (permissions.contacts) {
                    phone.observeContacts()
                } else {
                    flowOf(emptyList())
                }
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Photos loaded for in-app contacts: E.164 number -> bitmap for numbers that have a synced
     * photo. Sourced from the backend via [AccountRepository.callerPhotos] and its photo cache.
     * Only loaded while the user is signed in; for an anonymous user this stays empty.
     */
    private val _appPhotos = MutableStateFlow<Map<String, ImageBitmap>>(emptyMap())
    val appPhotos: StateFlow<Map<String, ImageBitmap>> = _appPhotos.asStateFlow()

    init {
        // Whenever the visible contact set changes, (re)load the in-app photos for those numbers.
        viewModelScope.launch {
            // Combining the lists with the sign-in state means signing out clears the photos.
            // Debouncing 500 ms means a burst of list updates triggers one load. collectLatest
            // cancels a running load when the number set changes.
            combine(recents, contacts, account.isSignedIn) { r, c, signedIn ->
                if (!signedIn) emptySet() else (r.map { it.number } + c.map { it.number }).toSet()
            }.debounce(500).collectLatest { loadPhotos(it) }
        }
    }

    private suspend fun loadPhotos(rawNumbers: Set<String>) {
        // An empty set, whether signed out or with both lists empty, clears every shown photo.
        if (rawNumbers.isEmpty()) {
            _appPhotos.value = emptyMap()
            return
        }
        val region = settings.regionCode()
        // Numbers that fail to normalize are dropped. Raw forms that normalize to the same E.164
        // number collapse into one entry.
        val normalized = rawNumbers.mapNotNull { normalizer.normalize(it, region) }.toSet()
        // Seed from the photo cache first; only uncached numbers go to the network.
        val result = mutableMapOf<String, ImageBitmap>()
        val toFetch = mutableListOf<String>()
        for (n in normalized) {
            when (val entry = account.callerPhotoCache.get(n)) {
                is CallerPhotoCache.Entry.Photo ->
                    decode(entry.bytes)?.let { result[n] = it }
                CallerPhotoCache.Entry.NoPhoto -> {} // known: no photo, skip the network
                null -> toFetch += n
            }
        }
        // Cached photos are published before any network call, so they show at once.
        _appPhotos.value = result.toMap()
        // Fetch only the uncached numbers; cache each answer (an absent number = confirmed none).
        for (chunk in toFetch.chunked(100)) {
            val fetched = try {
                account.callerPhotos(chunk)
            } catch (_: ApiException) {
                // Chunks after a failed one are neither fetched nor cached, so they are requested
                // again on the next load.
                return // on failure keep whatever is already shown
            }
            for (n in chunk) {
                val bytes = fetched[n]
                account.callerPhotoCache.put(n, bytes)
                bytes?.let { decode(it)?.let { bmp -> result[n] = bmp } }
            }
            _appPhotos.value = result.toMap()
        }
    }

    private suspend fun decode(bytes: ByteArray): ImageBitmap? =
        withContext(Dispatchers.Default) {
            // Undecodable bytes give null, so that number gets no photo instead of an exception.
            runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }.getOrNull()
        }

    /**
     * Permission flags never update on their own; call this after the user grants or revokes a
     * permission.
     */
    fun refreshPermissions() {
        _permissions.value = readPermissions()
    }

    fun call(number: String) = phone.call(number)

    /** Intent that opens the system contact-create screen pre-filled with [number]. */
    fun newContactIntent(number: String?): Intent = phone.newContactIntent(number)

    /** Intent that opens the system contact picker to add [number] to an existing contact. */
    fun addToContactIntent(number: String): Intent = phone.addToExistingContactIntent(number)

    private fun readPermissions() =
        PhonePermissions(
            callLog = phone.hasCallLogPermission(),
            contacts = phone.hasContactsPermission(),
            call = phone.hasCallPermission(),
        )
}
