package com.example.callblocker.data

/** Singleton row recording which RuleSet and revision are currently in effect. */
data class ActiveRuleSetEntity(
    val id: Int = SINGLETON_ID,
    val ruleSetId: Long,
    val ruleRevision: Long,
) {
    companion object {
        const val SINGLETON_ID = 0
    }
}
