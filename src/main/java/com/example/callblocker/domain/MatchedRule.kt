package com.example.callblocker.domain

/** Lightweight handle to the rule that triggered a decision, for call-history traceability. */
data class MatchedRule(val ruleId: Long, val type: RuleType)
