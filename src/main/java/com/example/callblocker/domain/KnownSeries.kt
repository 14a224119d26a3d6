package com.example.callblocker.domain

/**
 * Bundled telemarketing number-series data.
 *
 * Each entry is a prefix used for bulk promotional traffic, paired with the region that owns it.
 */
object KnownSeries {

    /** +91 140 — the India series used for promotional / service traffic. */
    const val INDIA_TELEMARKETING: String = "+91140"

    /** The ISO region the series belongs to. */
    const val INDIA_REGION: String = "IN"
}
