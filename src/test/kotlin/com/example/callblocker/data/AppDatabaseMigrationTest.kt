package com.example.callblocker.data

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.example.callblocker.domain.PhoneNumberNormalizer
import com.example.callblocker.domain.RuleType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDatabaseMigrationTest {

    /**
     * Builds a version-1 database by hand with raw SQLite, then opens it through AppDatabase.build
     * so the upgrade runs against real v1 rows.
     */
    @Test fun v1DatabaseUpgradesAndKeepsItsRules() = runBlocking {
        val context: Context = ApplicationProvider.getApplicationContext()
        // This must be the file AppDatabase.build opens; any other name would leave the v1 rows
        // unseen and the lookups below would find nothing.
        val file = context.getDatabasePath("call_blocker.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            listOf(
                "CREATE TABLE `rule_sets` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, `accountUuid` TEXT, `strictMode` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)",
                "CREATE UNIQUE INDEX `index_rule_sets_type_accountUuid` ON `rule_sets` (`type`, `accountUuid`)",
                "CREATE TABLE `number_rules` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ruleSetId` INTEGER NOT NULL, `canonicalNumber` TEXT NOT NULL, `originalInput` TEXT NOT NULL, `label` TEXT, `type` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)",
                "CREATE UNIQUE INDEX `index_number_rules_ruleSetId_canonicalNumber` ON `number_rules` (`ruleSetId`, `canonicalNumber`)",
                "CREATE TABLE `screening_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ruleSetId` INTEGER NOT NULL, `number` TEXT, `occurredAt` INTEGER NOT NULL, `decision` TEXT NOT NULL, `reason` TEXT NOT NULL, `ruleId` INTEGER, FOREIGN KEY(`ruleSetId`) REFERENCES `rule_sets`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`ruleId`) REFERENCES `number_rules`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )",
                "CREATE INDEX `index_screening_events_ruleSetId` ON `screening_events` (`ruleSetId`)",
                "CREATE INDEX `index_screening_events_ruleId` ON `screening_events` (`ruleId`)",
                "CREATE TABLE `active_rule_set` (`id` INTEGER NOT NULL, `ruleSetId` INTEGER NOT NULL, `ruleRevision` INTEGER NOT NULL, PRIMARY KEY(`id`))",
                "INSERT INTO rule_sets VALUES (1, 'GUEST', NULL, 1, 0)",
                "INSERT INTO active_rule_set VALUES (0, 1, 5)",
                "INSERT INTO number_rules VALUES (1, 1, '+14155551234', '415 555 1234', NULL, 'BLOCK', 0, 0)",
            ).forEach(v1::execSQL)
            // Stamping user_version 1 is what makes the build treat the file as a v1 database to
            // upgrade rather than as a new one.
            v1.version = 1
        }
        val db = AppDatabase.build(context)
        val rules = RuleRepository(db, PhoneNumberNormalizer())
        // The v1 active_rule_set row points at rule set 1, so the lookup searches the guest set
        // that holds the seeded rule.
        val lookup = rules.lookup("+14155551234")
        assertEquals(RuleType.BLOCK, lookup.rule?.type)
        // The v1 row stored strictMode as 1, which must come through as true; the other two have
        // no v1 column and must read false.
        assertEquals(listOf(true, false, false), listOf(lookup.strictMode, lookup.blockHidden, lookup.rule?.isPrefix))
        // A prefix save after the upgrade shows the migrated number_rules table accepts prefix
        // rows.
        assertEquals(SaveRuleResult.Added, rules.saveRule("+1800", null, RuleType.BLOCK, "US", isPrefix = true))
        assertFalse(rules.lookup("+18005550000").prefixRule == null)
        db.close()
    }
}
