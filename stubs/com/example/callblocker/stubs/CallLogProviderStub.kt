/*
 * Stand-in for the device's call-log provider (CallLog.Calls, authority call_log), which Robolectric
 * lacks. Answers PhoneRepository's query of the recent calls, newest first, from the calls given to [add].
 */
package com.example.callblocker.stubs

import android.database.Cursor
import android.net.Uri
import android.provider.CallLog
import android.provider.CallLog.Calls
import org.robolectric.Robolectric

class CallLogProviderStub : RowsProvider() {

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        cursor(projection, rows.sortedByDescending { it[Calls.DATE] as Long })

    /** One call; [type] is a CallLog.Calls type such as Calls.INCOMING_TYPE, [date] epoch millis. */
    fun add(number: String, type: Int, date: Long, durationSeconds: Long = 0, name: String? = null) {
        add(
            Calls.CONTENT_URI,
            mapOf(
                Calls._ID to rows.size + 1L, Calls.NUMBER to number, Calls.CACHED_NAME to name, Calls.TYPE to type,
                Calls.DATE to date, Calls.DURATION to durationSeconds, Calls.CACHED_PHOTO_URI to null,
            ),
        )
    }

    companion object {
        /** Registers the stand-in with Robolectric, empty; fill it with [add]. */
        fun install(): CallLogProviderStub =
            Robolectric.setupContentProvider(CallLogProviderStub::class.java, CallLog.AUTHORITY)
    }
}
