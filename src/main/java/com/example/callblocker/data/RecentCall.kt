package com.example.callblocker.data

/** One entry of the recent calls list. */
data class RecentCall(
    val id: Long,
    val number: String,
    val name: String?,
    val kind: CallKind,
    val date: Long,
    val durationSeconds: Long,
    val photoUri: String? = null,
)
