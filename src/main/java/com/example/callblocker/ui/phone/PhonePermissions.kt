package com.example.callblocker.ui.phone

/** Runtime permissions of the Phone section: READ_CALL_LOG, READ_CONTACTS and CALL_PHONE. */
data class PhonePermissions(
    val callLog: Boolean,
    val contacts: Boolean,
    val call: Boolean,
)
