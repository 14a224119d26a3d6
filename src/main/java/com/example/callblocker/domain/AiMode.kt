package com.example.callblocker.domain

/**
 * AI Spam Wall aggressiveness. WARN never blocks at screening time; BLOCK blocks
 * AI-listed and spoofed numbers. Neither overrides trust/contact/rule layers.
 */
enum class AiMode { WARN, BLOCK, OFF; companion object { val Default = WARN } }
