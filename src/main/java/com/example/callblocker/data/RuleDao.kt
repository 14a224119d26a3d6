/*
 * Room access to two tables: number_rules, whose rows belong to a rule set through ruleSetId, and
 * rule_sets, whose rows hold each set's strictMode, blockHidden and blockInternational flags. The
 * observe queries and activeRuleSet always read set id 1, while the other methods take the set id
 * as an argument. ActiveRuleSetUpdate passes the active set's id to a change and then calls
 * bumpRevision.
 */
package com.example.callblocker.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/** Access to the rule sets and their number rules. */
@Dao
interface RuleDao {

    /**
     * Emits a fresh list whenever Room sees number_rules change, sorted by canonicalNumber.
     */
    @Query("SELECT * FROM number_rules WHERE ruleSetId = 1 ORDER BY canonicalNumber")
    fun observeActiveRules(): Flow<List<NumberRuleEntity>>

    @Query("SELECT * FROM number_rules WHERE ruleSetId = :ruleSetId")
    suspend fun rulesFor(ruleSetId: Long): List<NumberRuleEntity>

    /**
     * Returns the new row id, or -1 when a conflict makes the insert be skipped.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertRule(rule: NumberRuleEntity): Long

    /**
     * Matching on both ids leaves a rule of another set untouched; the returned count is 0 when
     * nothing matched.
     */
    @Query("DELETE FROM number_rules WHERE id = :ruleId AND ruleSetId = :ruleSetId")
    suspend fun deleteRule(ruleId: Long, ruleSetId: Long): Int

    @Update
    suspend fun updateRule(rule: NumberRuleEntity)

    @Query("DELETE FROM number_rules WHERE ruleSetId = :ruleSetId")
    suspend fun deleteAllRules(ruleSetId: Long)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertRules(rules: List<NumberRuleEntity>)

    @Query("SELECT * FROM rule_sets WHERE id = 1")
    fun observeActiveRuleSet(): Flow<RuleSetEntity>

    @Query("SELECT * FROM rule_sets WHERE id = 1")
    suspend fun activeRuleSet(): RuleSetEntity?

    /** Exact-number hit in the given rule set. */
    @Query("SELECT * FROM number_rules WHERE ruleSetId = :ruleSetId AND canonicalNumber = :canonicalNumber LIMIT 1")
    suspend fun findRule(ruleSetId: Long, canonicalNumber: String): NumberRuleEntity?

    @Query("SELECT * FROM number_rules WHERE ruleSetId = :ruleSetId AND canonicalNumber = :canonicalNumber LIMIT 1")
    suspend fun findExactRule(ruleSetId: Long, canonicalNumber: String): NumberRuleEntity?

    /** Longest rule in the given rule set whose number is a prefix of [canonicalNumber]. */
    @Query(
        "SELECT * FROM number_rules WHERE ruleSetId = :ruleSetId AND isPrefix = 1 AND :canonicalNumber LIKE canonicalNumber || '%' " +
            "ORDER BY LENGTH(canonicalNumber) DESC LIMIT 1",
    )
    /**
     * The LIKE lets a stored prefix match any number starting with it, and the ordering picks the
     * longest: with prefix rules +49 and +4930, the number +4930123 gets +4930.
     */
    suspend fun findPrefixRule(ruleSetId: Long, canonicalNumber: String): NumberRuleEntity?

    @Query("UPDATE rule_sets SET strictMode = :enabled WHERE id = :ruleSetId")
    suspend fun setStrictMode(ruleSetId: Long, enabled: Boolean)

    @Query("UPDATE rule_sets SET blockHidden = :enabled WHERE id = :ruleSetId")
    suspend fun setBlockHidden(ruleSetId: Long, enabled: Boolean)

    @Query("UPDATE rule_sets SET blockInternational = :enabled WHERE id = :ruleSetId")
    suspend fun setBlockInternational(ruleSetId: Long, enabled: Boolean)

    @Query(
        "UPDATE rule_sets SET strictMode = :strictMode, blockHidden = :blockHidden, " +
            "blockInternational = :blockInternational WHERE id = :ruleSetId",
    )
    /**
     * Writes all three flags in one statement; an unknown ruleSetId updates no row.
     */
    suspend fun setOptions(ruleSetId: Long, strictMode: Boolean, blockHidden: Boolean, blockInternational: Boolean)

    /**
     * With no WHERE clause, this increments ruleRevision on every row of active_rule_set.
     */
    @Query("UPDATE active_rule_set SET ruleRevision = ruleRevision + 1")
    suspend fun bumpRevision()
}
