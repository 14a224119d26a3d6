package com.example.callblocker.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.callblocker.domain.Decision
import com.example.callblocker.domain.DecisionReason
import com.example.callblocker.domain.PhoneNumberNormalizer
import com.example.callblocker.domain.RuleType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HistoryRepositoryTest {
    /**
     * Each test gets a fresh repository over this database, closed after the test.
     */
    private val db = AppDatabase.build(ApplicationProvider.getApplicationContext())
    private val history = HistoryRepository(db)

    @After fun close() = db.close()

    @Test fun recordsNewestFirstCountsAndClears() = runBlocking {
        val rules = RuleRepository(db, PhoneNumberNormalizer())
        rules.saveRule("+14155551234", null, RuleType.BLOCK, "US")
        // The event's ruleId must name an existing rule row, so a real rule is saved first.
        val ruleId = rules.lookup("+14155551234").rule!!.id
        history.record(ScreeningEventEntity(ruleSetId = AppDatabase.GUEST_RULE_SET_ID, number = "+14155551234", occurredAt = 1_000,
            decision = Decision.REJECT, reason = DecisionReason.BLOCKED, ruleId = ruleId))
        // A hidden caller is stored with no number and no rule.
        history.record(ScreeningEventEntity(ruleSetId = AppDatabase.GUEST_RULE_SET_ID, number = null, occurredAt = 2_000,
            decision = Decision.REJECT, reason = DecisionReason.HIDDEN_NUMBER, ruleId = null))
        // Newest first: the event at 2_000 comes before the one at 1_000.
        assertEquals(listOf(DecisionReason.HIDDEN_NUMBER, DecisionReason.BLOCKED), history.recent().first().map { it.reason })
        assertEquals(2, history.count().first())
        // Both events belong to the guest set, so clearing it empties both the list and the count.
        history.clear(AppDatabase.GUEST_RULE_SET_ID)
        assertEquals(0, history.recent().first().size)
        assertEquals(0, history.count().first())
    }
}
