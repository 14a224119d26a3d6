package com.example.callblocker.ui

import com.example.callblocker.data.BackupInfo

/**
 * What the sync UI needs: whether an operation is running, a conflicting backup,
 * a backup offered for restore, and the error of a failed delete.
 */
data class SyncUiState(
    val busy: Boolean = false,
    val conflict: BackupInfo? = null,
    val restoreOffer: BackupInfo? = null,
    val deleteError: UiText? = null
)
