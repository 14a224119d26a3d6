/*
 * Room entity for the rule_sets table, one row per rule set holding the flags RuleDao reads and
 * updates, unique per type and accountUuid pair.
 */
package com.example.callblocker.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A scope where rules apply. */
@Entity(
    tableName = "rule_sets",
    indices = [Index(value = ["type", "accountUuid"], unique = true)],
)
/**
 * blockHidden and blockInternational also default to 0 at the SQL level.
 */
data class RuleSetEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: RuleSetType,
    val accountUuid: String?,
    val strictMode: Boolean = false,
    val createdAt: Long,
    @ColumnInfo(defaultValue = "0") val blockHidden: Boolean = false,
    @ColumnInfo(defaultValue = "0") val blockInternational: Boolean = false,
)
