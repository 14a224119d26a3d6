/*
 * Room row of the ai_numbers table, keyed by the number, so each number is stored once.
 */
package com.example.callblocker.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ai_numbers")
data class AiNumberEntity(
    @PrimaryKey @ColumnInfo(name = "number") val number: String,
    /** Community vote count. */
    @ColumnInfo(name = "reports") val reports: Int,
)
