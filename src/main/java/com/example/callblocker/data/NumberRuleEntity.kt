package com.example.callblocker.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.example.callblocker.domain.RuleType

/** A block or trust rule for one number (or, with [isPrefix], every number starting with it). */
@Entity(
    tableName = "number_rules",
    indices = [Index(value = ["ruleSetId", "canonicalNumber"], unique = true)],
)
data class NumberRuleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val ruleSetId: Long,
    val canonicalNumber: String,
    val originalInput: String,
    val label: String?,
    val type: RuleType,
    val createdAt: Long,
    val updatedAt: Long,
    @ColumnInfo(defaultValue = "0") val isPrefix: Boolean = false,
)
