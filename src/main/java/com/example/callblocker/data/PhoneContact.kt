/*
 * Holds one contact's id, name and number; photoUri stays null unless a value is supplied.
 */
package com.example.callblocker.data

data class PhoneContact(
    val id: Long,
    val name: String,
    val number: String,
    val photoUri: String? = null,
)
