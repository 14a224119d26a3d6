package com.example.callblocker.ui

import com.example.callblocker.domain.RuleType

/** What kind of rule gets added, and whether it matches a number prefix. */
internal enum class AddMode(val type: RuleType, val isPrefix: Boolean) {
    BLOCK(RuleType.BLOCK, false),
    TRUST(RuleType.TRUST, false),
    /**
     * A series is a block rule matched on a prefix; no mode adds a prefix trust rule.
     */
    SERIES(RuleType.BLOCK, true),
}
