package com.example.callblocker.domain

/**
 * The specific pipeline layer that produced a decision. Order of declaration is informational;
 * precedence lives in [RuleEngine].
 */
enum class DecisionReason {
    NOT_INCOMING,
    PROTECTION_OFF,
    UNRECOGNIZED_NUMBER, // no number / unnormalizable
    TRUSTED,             // user trust
    BLOCKED,             // user block
    STRICT_MODE,
    HIDDEN_NUMBER,
    PREFIX_BLOCKED,
    INTERNATIONAL,
    SAVED_CONTACT,
    AI_LISTED,           // AI BLOCK mode
    SPOOFED_NUMBER,      // AI BLOCK mode
    NO_MATCH,            // default allow
    /**
     * RuleEngine.decide never returns these two reasons.
     */
    ERROR_FALLBACK,
    TIMEOUT_FALLBACK,
}
