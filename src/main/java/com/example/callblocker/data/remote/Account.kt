/*
 * Holds a user id and email as an immutable value with data-class equality.
 */
package com.example.callblocker.data.remote

data class Account(val userId: String, val email: String)
