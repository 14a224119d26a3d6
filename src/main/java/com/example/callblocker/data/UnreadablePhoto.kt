/*
 * Declares an exception type that carries no message or cause.
 */
package com.example.callblocker.data

class UnreadablePhoto : Exception()
