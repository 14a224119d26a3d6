/*
 * Stand-in for the device's contacts provider (ContactsContract, authority com.android.contacts),
 * which Robolectric lacks. Answers what the app asks of it: PhoneLookup by number (ContactsChecker)
 * and the phone numbers of all contacts by name (CommonDataKinds.Phone, PhoneRepository), from the
 * contacts given to [install] or [add].
 */
package com.example.callblocker.stubs

import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telephony.PhoneNumberUtils
import org.robolectric.Robolectric

class ContactsProviderStub : RowsProvider() {

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        cursor(
            projection,
            if (uri.pathSegments.firstOrNull() == "phone_lookup") {
                rows.filter { PhoneNumberUtils.compare(it[Phone.NUMBER] as String, uri.lastPathSegment) }
            } else {
                rows.sortedBy { (it[Phone.DISPLAY_NAME] as String).lowercase() }
            },
        )

    fun add(name: String, number: String, photoUri: String? = null) {
        val id = rows.size + 1L
        add(
            Phone.CONTENT_URI,
            mapOf(Phone._ID to id, Phone.CONTACT_ID to id, Phone.DISPLAY_NAME to name, Phone.NUMBER to number, Phone.PHOTO_THUMBNAIL_URI to photoUri),
        )
    }

    companion object {
        /** Registers the stand-in with Robolectric, holding the given (name, number) contacts. */
        fun install(vararg contacts: Pair<String, String>): ContactsProviderStub =
            Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)
                .apply { contacts.forEach { (name, number) -> add(name, number) } }
    }
}
