/*
 * Checks the fixed order of layers in RuleEngine.decide, and when RuleEngine.needsContactCheck
 * asks for a contact lookup. Facts are made by copying one baseline ScreeningFacts, so each
 * assertion differs from a known state only in the fields it names. The first test turns every
 * layer on, then removes one layer at a time from the top, proving that each layer decides before
 * everything beneath it.
 */
package com.example.callblocker.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RuleEngineTest {
    /**
     * Baseline is an incoming call from a valid number, with protection on, no rule, strict mode
     * off and contact status unknown. Every other field keeps its default, and decide returns
     * ALLOW with NO_MATCH.
     */
    private val base = ScreeningFacts(
        isIncoming = true, protectionEnabled = true, canonicalNumber = "+14155551234",
        matchedRule = null, strictMode = false, isContact = null,
    )
    private val block = MatchedRule(1, RuleType.BLOCK)
    private val trust = MatchedRule(2, RuleType.TRUST)
    /**
     * A second BLOCK rule with its own id, 3, used as the prefix rule so its rejection can be told
     * apart from that of the exact-number rule 1.
     */
    private val prefix = MatchedRule(3, RuleType.BLOCK)

    private fun reason(facts: ScreeningFacts) = RuleEngine.decide(facts).reason

    @Test
    fun eachLayerWinsOverTheLayersBelowIt() {
        val everything = base.copy(
            matchedRule = block, strictMode = true, isContact = false, prefixRule = prefix,
            isInternational = true, blockInternational = true, aiListed = true, spoofed = true, aiMode = AiMode.BLOCK,
        )
        assertEquals(DecisionReason.NOT_INCOMING, reason(everything.copy(isIncoming = false)))
        assertEquals(DecisionReason.PROTECTION_OFF, reason(everything.copy(protectionEnabled = false)))
        // The order, traced from the top: not incoming, protection off, hidden with
        // hidden-blocking, unrecognized number, trusted, blocked, saved contact, AI listed,
        // spoofed, prefix, international, strict mode, no match.
        assertEquals(DecisionReason.HIDDEN_NUMBER, reason(everything.copy(isHidden = true, blockHidden = true)))
        // A hidden caller without hidden-blocking stops at UNRECOGNIZED_NUMBER, just like a null
        // canonical number, instead of reaching the lower layers.
        assertEquals(DecisionReason.UNRECOGNIZED_NUMBER, reason(everything.copy(isHidden = true)))
        assertEquals(DecisionReason.UNRECOGNIZED_NUMBER, reason(everything.copy(canonicalNumber = null)))
        assertEquals(DecisionReason.TRUSTED, reason(everything.copy(matchedRule = trust)))
        val blocked = RuleEngine.decide(everything)
        // Rejections carry the id of the rule that decided, here the exact-number BLOCK rule 1.
        assertEquals(ScreeningResult.reject(DecisionReason.BLOCKED, ruleId = 1), blocked)
        val unruled = everything.copy(matchedRule = null)
        // With no number rule, a saved contact outranks the AI, prefix, international and strict
        // layers.
        assertEquals(DecisionReason.SAVED_CONTACT, reason(unruled.copy(isContact = true)))
        assertEquals(DecisionReason.AI_LISTED, reason(unruled))
        assertEquals(DecisionReason.SPOOFED_NUMBER, reason(unruled.copy(aiListed = false)))
        // In WARN mode the AI-listed and spoofed layers no longer decide, so the prefix rule is
        // reached and its id 3 is reported.
        val notAi = unruled.copy(aiMode = AiMode.WARN)
        assertEquals(ScreeningResult.reject(DecisionReason.PREFIX_BLOCKED, ruleId = 3), RuleEngine.decide(notAi))
        assertEquals(DecisionReason.INTERNATIONAL, reason(notAi.copy(prefixRule = null)))
        assertEquals(DecisionReason.STRICT_MODE, reason(notAi.copy(prefixRule = null, blockInternational = false)))
        assertEquals(Decision.ALLOW, RuleEngine.decide(base).decision)
        assertEquals(DecisionReason.NO_MATCH, reason(base))
    }

    @Test
    fun strictModeOnlyRejectsKnownNonContactsAndInternationalNeedsAClassification() {
        // Strict mode rejects only when isContact is false; null lets the call through. The same
        // holds for an unknown international status, and for AI flags under the default mode.
        assertEquals(DecisionReason.NO_MATCH, reason(base.copy(strictMode = true, isContact = null)))
        assertEquals(DecisionReason.NO_MATCH, reason(base.copy(blockInternational = true, isInternational = null)))
        assertEquals(DecisionReason.NO_MATCH, reason(base.copy(aiListed = true, spoofed = true)))
    }

    @Test
    fun contactLookupIsNeededOnlyWhenABlockingLayerDependsOnIt() {
        // True only when a layer that a saved contact would override could reject: strict mode, a
        // prefix rule, a known international call with blockInternational, or a spoofed call in
        // BLOCK mode.
        assertFalse(RuleEngine.needsContactCheck(base))
        assertTrue(RuleEngine.needsContactCheck(base.copy(strictMode = true)))
        assertTrue(RuleEngine.needsContactCheck(base.copy(prefixRule = prefix)))
        assertTrue(RuleEngine.needsContactCheck(base.copy(blockInternational = true, isInternational = true)))
        assertFalse(RuleEngine.needsContactCheck(base.copy(blockInternational = true, isInternational = false)))
        assertTrue(RuleEngine.needsContactCheck(base.copy(aiMode = AiMode.BLOCK, spoofed = true)))
        // An AI listing alone, under the default mode, cannot reject, so no lookup is needed.
        assertFalse(RuleEngine.needsContactCheck(base.copy(aiListed = true)))
        // False whenever a higher layer already decides: a number rule, protection off, a hidden
        // caller or an unrecognized number.
        assertFalse(RuleEngine.needsContactCheck(base.copy(strictMode = true, matchedRule = block)))
        assertFalse(RuleEngine.needsContactCheck(base.copy(strictMode = true, protectionEnabled = false)))
        assertFalse(RuleEngine.needsContactCheck(base.copy(strictMode = true, isHidden = true)))
        assertFalse(RuleEngine.needsContactCheck(base.copy(strictMode = true, canonicalNumber = null)))
    }
}
