/*
 * A closed set of five outcomes that saving a rule can report, so a `when` over it can be
 * exhaustive.
 */
package com.example.callblocker.data

sealed interface SaveRuleResult {
    data object Added : SaveRuleResult
    data object Changed : SaveRuleResult
    data object Unchanged : SaveRuleResult
    data object InvalidNumber : SaveRuleResult
    data object LabelUpdated : SaveRuleResult
}
