/*
 * Bundles three blocking switches with the list of number rules as one value.
 */
package com.example.callblocker.data

data class RuleSnapshot(
    val strictMode: Boolean,
    val blockHidden: Boolean,
    val blockInternational: Boolean,
    val rules: List<NumberRuleEntity>
)
