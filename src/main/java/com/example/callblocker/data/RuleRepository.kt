/*
 * Stores and queries exact and prefix call rules inside whichever rule set the DAO reports as
 * active, using Room. Every write runs inside db.withTransaction, resolves the active set id
 * first, and calls dao.bumpRevision once something has changed. Reads either stream through the
 * two Flows or take a one-off consistent view (lookup, snapshot) inside a single transaction. Raw
 * input is converted to canonical form by the normalizer before it reaches the table.
 */
package com.example.callblocker.data

import androidx.room.withTransaction
import com.example.callblocker.domain.PhoneNumberNormalizer
import com.example.callblocker.domain.RuleType
import kotlinx.coroutines.flow.Flow

class RuleRepository(
    private val db: AppDatabase,
    private val normalizer: PhoneNumberNormalizer
) {
    internal val dao = db.ruleDao()
    private companion object {
        const val MAX_LABEL_LENGTH = 80
    }

    val activeRuleSet: Flow<RuleSetEntity?> = dao.observeActiveRuleSet()
    val activeRules: Flow<List<NumberRuleEntity>> = dao.observeActiveRules()

    /**
     * Reads the active set and both rule matches in one transaction, so the flags and the rules
     * come from the same state. A null number skips both rule queries and leaves rule and
     * prefixRule null. A missing active set throws IllegalStateException.
     */
    suspend fun lookup(canonicalNumber: String?): RuleLookup =
        db.withTransaction {
            val ruleSet = dao.activeRuleSet() ?: error("No active rule set")
            RuleLookup(
                ruleSetId = ruleSet.id,
                strictMode = ruleSet.strictMode,
                blockHidden = ruleSet.blockHidden,
                blockInternational = ruleSet.blockInternational,
                rule = canonicalNumber?.let { dao.findExactRule(ruleSet.id, it) },
                prefixRule = canonicalNumber?.let { dao.findPrefixRule(ruleSet.id, it) }
            )
        }

    /**
     * Throws IllegalStateException when no rule set is active; the write methods call it inside
     * their transaction.
     */
    suspend fun activeRuleSetId(): Long = dao.activeRuleSet()?.id ?: error("No active rule set")

    suspend fun saveRule(
        input: String,
        label: String?,
        type: RuleType,
        regionCode: String,
        isPrefix: Boolean = false
    ): SaveRuleResult {
        // Prefix input goes through normalizePrefix and other input through normalize; a null
        // result rejects the input before anything is written.
        val canonical = if (isPrefix) normalizer.normalizePrefix(input, regionCode)
                        else normalizer.normalize(input, regionCode)
        
        if (canonical == null) return SaveRuleResult.InvalidNumber

        // The label is trimmed and cut to 80 characters, and a blank label becomes null, which
        // later means keep the existing label. For example, "  Work  " becomes "Work".
        val cleanLabel = label?.trim()?.take(MAX_LABEL_LENGTH)?.takeIf(String::isNotEmpty)
        val now = System.currentTimeMillis()

        return db.withTransaction {
            val ruleSetId = activeRuleSetId()
            // The row found here can differ in isPrefix from the request; the update branch then
            // switches its kind rather than adding a second row.
            val existing = dao.findRule(ruleSetId, canonical)

            if (existing == null) {
                dao.insertRule(
                    NumberRuleEntity(
                        ruleSetId = ruleSetId,
                        canonicalNumber = canonical,
                        originalInput = input.trim(),
                        label = cleanLabel,
                        type = type,
                        createdAt = now,
                        updatedAt = now,
                        isPrefix = isPrefix
                    )
                )
                SaveRuleResult.Added.also { dao.bumpRevision() }
            } else if (existing.type == type && existing.isPrefix == isPrefix &&
                (cleanLabel == null || cleanLabel == existing.label)
            ) {
                // There is no write and no revision bump when type and kind match and the label is
                // absent or identical.
                SaveRuleResult.Unchanged
            } else {
                // A null cleanLabel keeps the old label. The result is LabelUpdated when only the
                // label differs, and Changed when the type or kind was switched.
                dao.updateRule(
                    existing.copy(
                        originalInput = input.trim(),
                        label = cleanLabel ?: existing.label,
                        type = type,
                        updatedAt = now,
                        isPrefix = isPrefix
                    )
                )
                (if (existing.type == type && existing.isPrefix == isPrefix) 
                    SaveRuleResult.LabelUpdated else SaveRuleResult.Changed)
                    .also { dao.bumpRevision() }
            }
        }
    }

    suspend fun deleteRule(ruleId: Long) {
        db.withTransaction {
            val ruleSetId = activeRuleSetId()
            // Passing ruleSetId means an id belonging to another set deletes nothing; the revision
            // is bumped only when a row was removed.
            if (dao.deleteRule(ruleId, ruleSetId) > 0) dao.bumpRevision()
        }
    }

    suspend fun snapshot(): RuleSnapshot = db.withTransaction {
        val ruleSet = dao.activeRuleSet() ?: error("No active rule set")
        RuleSnapshot(
            strictMode = ruleSet.strictMode,
            blockHidden = ruleSet.blockHidden,
            blockInternational = ruleSet.blockInternational,
            rules = dao.rulesFor(ruleSet.id)
        )
    }

    suspend fun replaceAll(snapshot: RuleSnapshot) {
        db.withTransaction {
            val ruleSetId = activeRuleSetId()
            dao.deleteAllRules(ruleSetId)
            // Each imported row gets id 0 and the active ruleSetId, so it is attached to the
            // current set instead of carrying over its old keys.
            dao.insertRules(snapshot.rules.map { it.copy(id = 0, ruleSetId = ruleSetId) })
            dao.setOptions(
                ruleSetId = ruleSetId,
                strictMode = snapshot.strictMode,
                blockHidden = snapshot.blockHidden,
                blockInternational = snapshot.blockInternational
            )
            // A single bump covers the whole replacement, even when the snapshot has no rules.
            dao.bumpRevision()
        }
    }


    suspend fun deleteExactRule(canonicalNumber: String) {
        db.withTransaction {
            val ruleSetId = activeRuleSetId()
            // A missing exact rule returns from the transaction lambda with no write and no bump.
            val existing = dao.findExactRule(ruleSetId, canonicalNumber) ?: return@withTransaction
            if (dao.deleteRule(existing.id, ruleSetId) > 0) dao.bumpRevision()
        }
    }

    suspend fun isBlocked(canonicalNumber: String): Boolean {
        val ruleSetId = activeRuleSetId()
        val rule = dao.findExactRule(ruleSetId, canonicalNumber)
        // The result is true only for an exact match of type BLOCK; prefix rules are not consulted
        // here.
        return rule?.type == RuleType.BLOCK
    }

    suspend fun deletePrefixRule(prefix: String) {
        db.withTransaction {
            val ruleSetId = activeRuleSetId()
            val existing = dao.findRule(ruleSetId, prefix) 
            // Deletes only when the matching row is a prefix rule, so an exact rule with the same
            // string is left in place.
            if (existing != null && existing.isPrefix) {
                if (dao.deleteRule(existing.id, ruleSetId) > 0) dao.bumpRevision()
            }
        }
    }



    suspend fun setStrictMode(enabled: Boolean) = updateScope { dao.setStrictMode(it, enabled) }
    suspend fun setBlockHidden(enabled: Boolean) = updateScope { dao.setBlockHidden(it, enabled) }
    suspend fun setBlockInternational(enabled: Boolean) = updateScope { dao.setBlockInternational(it, enabled) }

    /**
     * Shared path for the option setters: change receives the active set id inside the
     * transaction, and the revision is then bumped unconditionally.
     */
    internal suspend fun updateScope(change: suspend (Long) -> Unit) {
        db.withTransaction {
            val ruleSetId = activeRuleSetId()
            change(ruleSetId)
            dao.bumpRevision()
        }
    }
}
