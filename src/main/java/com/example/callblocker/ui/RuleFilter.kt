/*
 * Three constants, ALL, BLOCKED and TRUSTED, carrying no data of their own.
 */
package com.example.callblocker.ui

internal enum class RuleFilter {
    ALL,
    BLOCKED,
    TRUSTED
}
