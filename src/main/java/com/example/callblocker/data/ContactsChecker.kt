package com.example.callblocker.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract.PhoneLookup
import androidx.core.content.ContextCompat

/** Tells whether a caller is a saved contact. Needs READ_CONTACTS; queries block, so call it off the main thread. */
class ContactsChecker(private val context: Context) {

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    /** Whether [raw] (the number as received) is a saved contact; null when that can't be told. */
    fun isSavedContact(raw: String): Boolean? = try {
        val uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(raw))
        context.contentResolver.query(uri, arrayOf(PhoneLookup._ID), null, null, null)?.use { it.moveToFirst() }
    } catch (e: SecurityException) {
        null
    }
}
