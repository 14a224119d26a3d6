package com.example.callblocker.ui

private enum class RuleFilter {
    ALL,
    BLOCKED,
    TRUSTED
}
