package com.example.callblocker.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Singleton row recording which RuleSet and revision are currently in effect. */
@Entity(tableName = "active_rule_set")
data class ActiveRuleSetEntity(
    @PrimaryKey val id: Int = SINGLETON_ID,
    val ruleSetId: Long,
    val ruleRevision: Long,
) {
    companion object {
        /**
         * Every row built with the default id shares this key, so primary-key uniqueness keeps at
         * most one.
         */
        const val SINGLETON_ID = 0
    }
}
