/*
 * Defines the Room database on the file call_blocker.db, which holds the rule, history and AI-spam
 * tables. Existing installs are upgraded in steps through the 1→2 and 2→3 migrations. A fresh
 * install is created directly at version 3 and seeded with a guest rule set that is made the
 * active one.
 */
package com.example.callblocker.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [RuleSetEntity::class, NumberRuleEntity::class, ScreeningEventEntity::class, ActiveRuleSetEntity::class, AiNumberEntity::class],
    version = 3,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun ruleDao(): RuleDao
    abstract fun historyDao(): HistoryDao
    abstract fun aiNumberDao(): AiNumberDao

    companion object {
        /** id of the guest rule set seeded at creation. */
        const val GUEST_RULE_SET_ID = 1L

        /**
         * A version 1 database runs MIGRATION_1_2 and then MIGRATION_2_3. The seed callback runs
         * only when the file is first created, never on upgrade.
         */
        fun build(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "call_blocker.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                .addCallback(SeedGuestScope)
                .build()

        // v3 adds the AI-spam number list.
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            // The table's columns and key must match AiNumberEntity, or Room's schema check fails
            // when the database opens.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `ai_numbers` (" +
                        "`number` TEXT NOT NULL, `reports` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`number`))"
                )
            }
        }

        // v2 adds block-all categories (hidden, international) and prefix rules.
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // An added NOT NULL column needs a DEFAULT, so existing rows get 0, which means
                // false.
                db.execSQL("ALTER TABLE rule_sets ADD COLUMN blockHidden INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE rule_sets ADD COLUMN blockInternational INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE number_rules ADD COLUMN isPrefix INTEGER NOT NULL DEFAULT 0")
            }
        }

        private object SeedGuestScope : Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                val now = System.currentTimeMillis()
                // The explicit id GUEST_RULE_SET_ID lets the active_rule_set insert below point at
                // this row.
                db.execSQL(
                    "INSERT INTO rule_sets (id, type, accountUuid, strictMode, createdAt) " +
                        "VALUES (?, 'GUEST', NULL, 0, ?)",
                    arrayOf<Any>(GUEST_RULE_SET_ID, now),
                )
                // Starts the active row at ruleRevision 0, so a fresh database has an active rule
                // set from its first open.
                db.execSQL(
                    "INSERT INTO active_rule_set (id, ruleSetId, ruleRevision) VALUES (?, ?, 0)",
                    arrayOf<Any>(ActiveRuleSetEntity.SINGLETON_ID, GUEST_RULE_SET_ID),
                )
            }
        }
    }
}
