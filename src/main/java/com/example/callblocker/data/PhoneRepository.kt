/*
 * Reads the call log and contact phone numbers as flows that query again whenever the matching
 * provider reports a change, and builds intents for the dialer and the contacts app. observe()
 * turns ContentObserver callbacks into a signal flow, and read() turns a cursor into a list; both
 * query methods combine the two. Permission checks are separate methods, so callers check them
 * before collecting a flow or placing a call.
 */
package com.example.callblocker.data

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.provider.CallLog.Calls
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/** The device's call log and contacts, and the system screens for calling and saving contacts. */
class PhoneRepository(private val context: Context) {

    private val resolver = context.contentResolver

    /** The call log, newest first, re-read on every change. Needs READ_CALL_LOG. */
    fun observeRecents(): Flow<List<RecentCall>> = observe(Calls.CONTENT_URI) {
        // The row mapper reads columns by position, so indices 0 to 6 must follow this projection
        // order. A null number becomes an empty string.
        read(
            Calls.CONTENT_URI,
            arrayOf(Calls._ID, Calls.NUMBER, Calls.CACHED_NAME, Calls.TYPE, Calls.DATE, Calls.DURATION, Calls.CACHED_PHOTO_URI),
            "${Calls.DATE} DESC",
        ) {
            RecentCall(
                getLong(0), getString(1).orEmpty(), getString(2), kindOf(getInt(3)), getLong(4), getLong(5), getString(6),
            )
        }
    }

    /** Every phone number of every contact, by name, re-read on every change. Needs READ_CONTACTS. */
    fun observeContacts(): Flow<List<PhoneContact>> = observe(Phone.CONTENT_URI) {
        read(
            Phone.CONTENT_URI,
            arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_THUMBNAIL_URI),
            "${Phone.DISPLAY_NAME} COLLATE NOCASE",
        ) {
            // Each row is one phone number, so a contact with two numbers appears twice, with the
            // same contact id both times.
            PhoneContact(getLong(0), getString(1).orEmpty(), getString(2).orEmpty(), getString(3))
        }
    }

    /** Places the call at once; needs CALL_PHONE. */
    fun call(number: String) {
        // NEW_TASK is needed because this context may not be an activity.
        context.startActivity(
            Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * With a null number the contacts app opens an empty new-contact form.
     */
    fun newContactIntent(number: String?): Intent =
        Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)
            .apply { if (number != null) putExtra(ContactsContract.Intents.Insert.PHONE, number) }

    /**
     * INSERT_OR_EDIT lets the user pick an existing contact, or create one, to receive the number.
     */
    fun addToExistingContactIntent(number: String): Intent =
        Intent(Intent.ACTION_INSERT_OR_EDIT)
            .setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)
            .putExtra(ContactsContract.Intents.Insert.PHONE, number)

    fun hasCallLogPermission(): Boolean = granted(Manifest.permission.READ_CALL_LOG)

    fun hasContactsPermission(): Boolean = granted(Manifest.permission.READ_CONTACTS)

    fun hasCallPermission(): Boolean = granted(Manifest.permission.CALL_PHONE)

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * The observer only sends a Unit signal. One signal is sent at once, so the first list arrives
     * without waiting for a change, and conflate collapses a burst of changes into a single
     * re-read. notifyForDescendants also catches changes to individual row URIs. The observer is
     * unregistered when collection stops, and flowOn runs both the registration and the queries on
     * Dispatchers.IO.
     */
    private fun <T> observe(uri: Uri, read: () -> T): Flow<T> = callbackFlow {
        val observer = object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) {
                trySend(Unit)
            }
        }
        resolver.registerContentObserver(uri, true, observer)
        trySend(Unit)
        awaitClose { resolver.unregisterContentObserver(observer) }
    }.conflate().map { read() }.flowOn(Dispatchers.IO)

    /**
     * A null cursor gives an empty list, and use closes the cursor even if a row mapper throws.
     */
    private fun <T> read(uri: Uri, projection: Array<String>, order: String, row: Cursor.() -> T): List<T> =
        resolver.query(uri, projection, null, null, order)?.use { c ->
            buildList { while (c.moveToNext()) add(c.row()) }
        }.orEmpty()

    /**
     * Any type code not listed here maps to OTHER.
     */
    private fun kindOf(type: Int) = when (type) {
        Calls.INCOMING_TYPE -> CallKind.INCOMING
        Calls.OUTGOING_TYPE -> CallKind.OUTGOING
        Calls.MISSED_TYPE -> CallKind.MISSED
        Calls.REJECTED_TYPE -> CallKind.REJECTED
        Calls.BLOCKED_TYPE -> CallKind.BLOCKED
        else -> CallKind.OTHER
    }
}
