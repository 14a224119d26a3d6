package com.example.callblocker.domain

/** Kind of a user-defined exact rule: block or trust. */
enum class RuleType {
    /**
     * RuleEngine tests TRUST before BLOCK, though a MatchedRule carries only one type.
     */
    BLOCK,
    TRUST,
}
