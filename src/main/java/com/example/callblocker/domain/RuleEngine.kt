package com.example.callblocker.domain

/**
 * Pure, deterministic decision pipeline. No Android dependencies.
 *
 * Ordering (first match wins):
 *  1. not incoming / protection off                        -> ALLOW
 *  2. hidden number with hidden blocking on                 -> REJECT
 *  3. hidden or unrecognized number                         -> ALLOW
 *  4. user trust rule                                        -> ALLOW
 *  5. user block rule                                        -> REJECT
 *  6. saved contact                                          -> ALLOW
 *  7. AI BLOCK + AI-listed / spoofed                        -> REJECT
 *  8. prefix blocking                                        -> REJECT
 *  9. international blocking                                -> REJECT
 *  10. strict mode (non-contact)                            -> REJECT
 *  11. default                                              -> ALLOW
 */
object RuleEngine {

    /**
     * Branches are tested top to bottom, so moving one changes precedence.
     */
    fun decide(facts: ScreeningFacts): ScreeningResult {
        val rule = facts.matchedRule
        val prefixRule = facts.prefixRule
        return when {
            !facts.isIncoming -> ScreeningResult.allow(DecisionReason.NOT_INCOMING)
            !facts.protectionEnabled -> ScreeningResult.allow(DecisionReason.PROTECTION_OFF)

            // Hidden / withheld calls — evaluated ahead of the "no number" branch.
            facts.isHidden && facts.blockHidden ->
                ScreeningResult.reject(DecisionReason.HIDDEN_NUMBER)
            // Treat remaining hidden calls like any unrecognized number (no number to match rules/contacts).
            facts.isHidden || facts.canonicalNumber == null ->
                ScreeningResult.allow(DecisionReason.UNRECOGNIZED_NUMBER)

            // Exact rules are reached only with a non-null canonical number that is not hidden.
            rule != null && rule.type == RuleType.TRUST ->
                ScreeningResult.allow(DecisionReason.TRUSTED, ruleId = rule.ruleId)

            rule != null && rule.type == RuleType.BLOCK ->
                ScreeningResult.reject(DecisionReason.BLOCKED, ruleId = rule.ruleId)

            // Saved contact wins over every blocking layer below (AI / prefix / international / strict).
            // Only an explicit BLOCK *rule* (above) still rejects a saved number.
            facts.isContact == true ->
                ScreeningResult.allow(DecisionReason.SAVED_CONTACT)

            // AI Spam Wall BLOCK mode rejects AI-listed / spoofed unsaved numbers.
            facts.aiMode == AiMode.BLOCK && facts.aiListed -> ScreeningResult.reject(DecisionReason.AI_LISTED)
            // In WARN or OFF mode, AI-listed and spoofed callers fall through to the prefix,
            // international and strict checks.
            facts.aiMode == AiMode.BLOCK && facts.spoofed -> ScreeningResult.reject(DecisionReason.SPOOFED_NUMBER)

            prefixRule != null -> ScreeningResult.reject(DecisionReason.PREFIX_BLOCKED, ruleId = prefixRule.ruleId)

            // A null isInternational never rejects.
            facts.blockInternational && facts.isInternational == true ->
                ScreeningResult.reject(DecisionReason.INTERNATIONAL)

            // Only a confirmed non-contact is rejected; a null isContact passes. That is why
            // needsContactCheck returns true whenever strict mode is on.
            facts.strictMode && facts.isContact == false ->
                ScreeningResult.reject(DecisionReason.STRICT_MODE)

            else -> ScreeningResult.allow(DecisionReason.NO_MATCH)
        }
    }

    /**
     * True when the final decision depends on whether the caller is a saved contact, so the
     * screener should look up contact status before [decide].
     */
    fun needsContactCheck(facts: ScreeningFacts): Boolean {
        // These mirror decide's early allow branches; changing one side without the other makes
        // lookups either wasted or missing.
        if (!facts.protectionEnabled || facts.isHidden || facts.canonicalNumber == null) return false
        // Either rule type settles the decision before the contact branch is reached.
        if (facts.matchedRule != null) return false // trust/block decided without a contact lookup
        // A saved contact is exempt from strict / international / prefix / AI blocking (see decide()).
        return facts.strictMode ||
            facts.prefixRule != null ||
            (facts.blockInternational && facts.isInternational == true) ||
            (facts.aiMode == AiMode.BLOCK && (facts.aiListed || facts.spoofed))
    }
}
