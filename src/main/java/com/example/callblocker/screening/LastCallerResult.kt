package com.example.callblocker.screening

/** Outcome of [CallActions.blockLastCaller]; numbers are formatted for display. */
sealed interface LastCallerResult {
    data object NoRecentCaller : LastCallerResult
    data class AlreadyBlocked(val number: String) : LastCallerResult
    data class Blocked(val number: String) : LastCallerResult
}
