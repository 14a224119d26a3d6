/*
 * Holds update screen state: the offered update, download fraction, error string resource and
 * downloaded file awaiting install.
 */
package com.example.callblocker.ui

import com.example.callblocker.data.AppUpdate
import java.io.File

data class UpdateUiState(
    val available: AppUpdate? = null,
    val progress: Float? = null,        // non-null while downloading
    val error: Int? = null,             // res id
    val pendingInstall: File? = null
)
