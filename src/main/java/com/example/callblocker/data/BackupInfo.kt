package com.example.callblocker.data

/** What the account holds: the revision it is at and its rule snapshot. */
data class BackupInfo(val revision: Long, val snapshot: RuleSnapshot)
