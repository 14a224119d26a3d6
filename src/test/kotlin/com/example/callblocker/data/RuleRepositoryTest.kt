package com.example.callblocker.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.callblocker.domain.PhoneNumberNormalizer
import com.example.callblocker.domain.RuleType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RuleRepositoryTest {
    private val db = AppDatabase.build(ApplicationProvider.getApplicationContext())
    private val rules = RuleRepository(db, PhoneNumberNormalizer())

    @After fun close() = db.close()

    /**
     * Assumes active_rule_set holds one row, so its first row is the active one.
     */
    private fun revision(): Long =
        db.query("SELECT ruleRevision FROM active_rule_set", null).use { it.moveToFirst(); it.getLong(0) }

    @Test fun saveRuleReportsEachOutcomeAndBumpsRevision() = runBlocking {
        assertEquals(1L, rules.activeRuleSetId())
        // "(415) 555-1234" in region US becomes +14155551234, so the later saves of that form hit
        // the same row.
        assertEquals(SaveRuleResult.Added, rules.saveRule("(415) 555-1234", " Spam ", RuleType.BLOCK, "US"))
        assertEquals(SaveRuleResult.Unchanged, rules.saveRule("+14155551234", null, RuleType.BLOCK, "US"))
        // Revision 1 after the Added save shows the Unchanged save left it alone.
        assertEquals(1L, revision())
        assertEquals(SaveRuleResult.LabelUpdated, rules.saveRule("+14155551234", "Bank", RuleType.BLOCK, "US"))
        // A null label keeps the stored one: the label is still Bank after the type change.
        assertEquals(SaveRuleResult.Changed, rules.saveRule("+14155551234", null, RuleType.TRUST, "US"))
        // A number too short to parse is rejected without a write.
        assertEquals(SaveRuleResult.InvalidNumber, rules.saveRule("12", null, RuleType.BLOCK, "US"))
        // Prefix "140" in region IN is anchored to its country code as +91140.
        assertEquals(SaveRuleResult.Added, rules.saveRule("140", null, RuleType.BLOCK, "IN", isPrefix = true))
        assertEquals(4L, revision())
        val saved = rules.activeRules.first()
        // activeRules lists exact and prefix rules together.
        assertEquals(listOf("+14155551234", "+91140"), saved.map { it.canonicalNumber })
        assertEquals(listOf("Bank" to RuleType.TRUST, null to RuleType.BLOCK), saved.map { it.label to it.type })
        assertEquals(listOf(false, true), saved.map { it.isPrefix })
    }

    /**
     * Exact and prefix matches come back in separate fields; among prefixes only the longest match
     * is returned, +18005 over +1800.
     */
    @Test fun lookupFindsExactAndLongestPrefixRuleOnly() = runBlocking {
        rules.saveRule("+14155551234", null, RuleType.TRUST, "US")
        rules.saveRule("+1800", null, RuleType.BLOCK, "US", isPrefix = true)
        rules.saveRule("+18005", null, RuleType.BLOCK, "US", isPrefix = true)
        rules.setBlockHidden(true)
        val exact = rules.lookup("+14155551234")
        assertEquals(RuleType.TRUST, exact.rule?.type)
        assertNull(exact.prefixRule)
        assertTrue(exact.blockHidden)
        // An exact trust rule is no prefix of a longer number.
        val longer = rules.lookup("+141555512345")
        assertNull(longer.rule)
        assertNull(longer.prefixRule)
        assertEquals("+18005", rules.lookup("+18005550000").prefixRule?.canonicalNumber)
        assertEquals("+1800", rules.lookup("+18001110000").prefixRule?.canonicalNumber)
        // A null number matches no rule but still reports the options, such as blockHidden.
        val none = rules.lookup(null)
        assertNull(none.rule)
        assertNull(none.prefixRule)
    }

    @Test fun deleteExactAndPrefixRulesEachTouchTheirOwnKind() = runBlocking {
        rules.saveRule("+14155551234", null, RuleType.BLOCK, "US")
        rules.saveRule("+14155550000", null, RuleType.TRUST, "US")
        rules.saveRule("+91140", null, RuleType.BLOCK, "IN", isPrefix = true)
        assertTrue(rules.isBlocked("+14155551234"))
        assertFalse(rules.isBlocked("+14155550000"))
        // Deleting a prefix rule by an exact rule's number leaves the exact rule in place.
        rules.deletePrefixRule("+14155551234")
        assertTrue(rules.isBlocked("+14155551234"))
        rules.deleteExactRule("+14155551234")
        assertFalse(rules.isBlocked("+14155551234"))
        rules.deletePrefixRule("+91140")
        assertNull(rules.lookup("+911401234567").prefixRule)
        assertEquals(listOf("+14155550000"), rules.activeRules.first().map { it.canonicalNumber })
    }

    @Test fun snapshotAndReplaceAllKeepTheOptions() = runBlocking {
        rules.setStrictMode(true)
        rules.setBlockInternational(true)
        rules.saveRule("+14155551234", "Spam", RuleType.BLOCK, "US")
        val snapshot = rules.snapshot()
        assertEquals(Triple(true, false, true), Triple(snapshot.strictMode, snapshot.blockHidden, snapshot.blockInternational))
        // Arguments are strictMode, blockHidden, blockInternational, then rules.
        rules.replaceAll(RuleSnapshot(false, true, false, emptyList()))
        assertEquals(emptyList<NumberRuleEntity>(), rules.activeRules.first())
        assertTrue(rules.lookup(null).blockHidden)
        val before = revision()
        // The incoming ids and ruleSetId 9 are not kept: restored rows land in active set 1 with
        // fresh ids.
        rules.replaceAll(snapshot.copy(rules = snapshot.rules.map { it.copy(id = 42, ruleSetId = 9) }))
        // One replaceAll bumps the revision by exactly one, however many rules it writes.
        assertEquals(before + 1, revision())
        val restored = rules.snapshot()
        assertEquals(Triple(true, false, true), Triple(restored.strictMode, restored.blockHidden, restored.blockInternational))
        assertEquals(listOf(1L), restored.rules.map { it.ruleSetId })
        assertEquals(snapshot.rules.map { it.copy(id = 0) }, restored.rules.map { it.copy(id = 0) })
    }
}
