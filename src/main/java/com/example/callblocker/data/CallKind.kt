package com.example.callblocker.data

/** Direction or outcome of a call-log entry. */
enum class CallKind { INCOMING, OUTGOING, MISSED, REJECTED, BLOCKED, OTHER }
