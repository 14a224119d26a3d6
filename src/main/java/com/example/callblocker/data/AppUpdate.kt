package com.example.callblocker.data

/** Metadata of the newest published release. */
data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val sizeBytes: Long,
    /** Expected SHA-256 of the download. */
    val sha256: String,
    val downloadUrl: String,
    /** Whether the update is mandatory. */
    val required: Boolean,
)
