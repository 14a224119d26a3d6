/*
 * Packages a screening decision with its reason and an optional rule id, and the companion
 * factories fix the decision so callers pass only the reason.
 */
package com.example.callblocker.domain

/** The outcome of screening a call. */
data class ScreeningResult(
    val decision: Decision,
    val reason: DecisionReason,
    val ruleId: Long? = null,
) {
    companion object {
        /**
         * ruleId stays null unless the caller names the rule behind the outcome.
         */
        fun allow(reason: DecisionReason, ruleId: Long? = null) =
            ScreeningResult(Decision.ALLOW, reason, ruleId)
        fun reject(reason: DecisionReason, ruleId: Long? = null) =
            ScreeningResult(Decision.REJECT, reason, ruleId)
    }
}
