/*
 * A Room row that records one screening event: the caller's number (possibly null), when it
 * happened, and the decision with its reason, tied to a rule set and optionally to a rule.
 */
package com.example.callblocker.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.example.callblocker.domain.Decision
import com.example.callblocker.domain.DecisionReason

/**
 * Deleting a rule set also deletes its events. Deleting a rule keeps the event but sets ruleId to
 * null. Both foreign-key columns are indexed.
 */
@Entity(
    tableName = "screening_events",
    foreignKeys = [
        ForeignKey(
            entity = RuleSetEntity::class,
            parentColumns = ["id"],
            childColumns = ["ruleSetId"],
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = NumberRuleEntity::class,
            parentColumns = ["id"],
            childColumns = ["ruleId"],
            onDelete = ForeignKey.SET_NULL
        )
    ],
    indices = [
        Index("ruleSetId"),
        Index("ruleId")
    ]
)
/**
 * With id 0, Room assigns the key on insert.
 */
data class ScreeningEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val ruleSetId: Long,
    val number: String?,
    val occurredAt: Long,
    val decision: Decision,
    val reason: DecisionReason,
    val ruleId: Long?
)
