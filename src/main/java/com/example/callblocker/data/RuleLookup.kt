package com.example.callblocker.data

/**
 * Options of a rule set together with the exact-number [rule] and the [prefixRule] found for a
 * number; either may be null.
 */
data class RuleLookup(
    val ruleSetId: Long,
    val strictMode: Boolean,
    val blockHidden: Boolean,
    val blockInternational: Boolean,
    val rule: NumberRuleEntity?,
    val prefixRule: NumberRuleEntity?,
)
