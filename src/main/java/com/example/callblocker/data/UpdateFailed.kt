/*
 * Declares an exception that carries only the caller's message, with no cause.
 */
package com.example.callblocker.data

class UpdateFailed(message: String) : Exception(message)
