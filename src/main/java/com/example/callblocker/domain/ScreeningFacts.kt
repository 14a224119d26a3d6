package com.example.callblocker.domain

/**
 * All the facts needed to reach a screening decision, gathered up front so the
 * policy logic itself never touches the platform APIs.
 */
data class ScreeningFacts(
    val isIncoming: Boolean,
    val protectionEnabled: Boolean,
    /** Null when there is no usable number. */
    val canonicalNumber: String?,
    /** The best matching block rule, if any. */
    val matchedRule: MatchedRule?,
    /** Whether strict mode is on. */
    val strictMode: Boolean,
    val isContact: Boolean?,
    /** The platform reports the number as hidden/private — there is no number to match. */
    val isHidden: Boolean = false,
    /** Also block hidden numbers (defaults to off). */
    val blockHidden: Boolean = false,
    /** Active prefix rule whose prefix the number starts with, if any. */
    val prefixRule: MatchedRule? = null,
    /** Number isn't domestic; null when it can't be classified. */
    val isInternational: Boolean? = null,
    /** Also block non-domestic numbers (defaults to off). */
    val blockInternational: Boolean = false,
    /** Number is on the AI-sourced block list. */
    val aiListed: Boolean = false,
    /** Platform reported the number as spoofed. */
    val spoofed: Boolean = false,
    /** How AI phone-block rows apply. */
    val aiMode: AiMode = AiMode.WARN,
)
