/*
 * Common part of the stand-ins for the device's content providers (contacts, call log), which
 * Robolectric does not have: rows held in memory, answered with the columns a query asks for.
 * Rows come from the test or start command through the stand-in's add(); observers are notified.
 */
package com.example.callblocker.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

abstract class RowsProvider : ContentProvider() {

    protected val rows = mutableListOf<Map<String, Any?>>()

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    protected fun cursor(projection: Array<out String>?, rows: List<Map<String, Any?>>): Cursor {
        val columns = projection ?: rows.firstOrNull()?.keys?.toTypedArray() ?: emptyArray()
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    protected fun add(changed: Uri, row: Map<String, Any?>) {
        rows += row
        context!!.contentResolver.notifyChange(changed, null)
    }
}
