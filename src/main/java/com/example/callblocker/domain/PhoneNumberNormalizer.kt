package com.example.callblocker.domain

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

/**
 * Normalizes raw inbound numbers to stable E.164. Uses libphonenumber.
 *
 * If a number cannot be parsed/validated confidently we return null so the caller can apply a
 * conservative fallback (never silently invent a country code for an ambiguous token).
 */
class PhoneNumberNormalizer(
    private val util: PhoneNumberUtil = PhoneNumberUtil.getInstance()
) {

    /**
     * @param raw the number as provided (may include +, separators, or be local to [regionCode])
     * @param regionCode ISO-3166 alpha-2 of the user's device region, used for local numbers
     * @return E.164 string ("+14155551234") or null if it cannot be normalized confidently
     */
    fun normalize(raw: String, regionCode: String): String? {
        val trimmed = raw.trim()
        // Fewer than five digits is rejected before parsing, so "1234" returns null for any
        // region.
        if (trimmed.count { it.isDigit() } < MIN_DIGITS) return null
        return try {
            // A leading "+" makes libphonenumber ignore the region; otherwise the uppercased
            // region supplies the country code.
            val parsed = util.parse(trimmed, regionCode.uppercase())
            // isPossibleNumber checks length only, so a well-formed but unassigned number still
            // normalizes.
            if (!util.isPossibleNumber(parsed)) return null
            util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164)
        } catch (e: NumberParseException) {
            null
        }
    }

    /**
     * Normalizes an *incomplete* dialing pattern for prefix blocking.
     *
     * Unlike [normalize], a complete E.164 number is NOT required — partial patterns such as
     * `+1800`, `140`, or `08` are accepted. This validates acceptable prefix characters
     * (digits, `+`, space, `-`, parentheses) and converts the common formats to E.164 *shape*:
     *
     *  - leading `+`              -> `+<digits>`            ("+1800" => "+1800")
     *  - leading `00`             -> `+<digits after 00>`   ("001140" => "+1140")
     *  - otherwise trunk-prefix   -> `+<country><digits>`   ("140"  => "+91140", via [regionCode])
     *
     * @return the canonical search string, or null when the value is not a matchable pattern
     *   (no/too few digits, invalid characters, or a domestic pattern we cannot anchor to a country).
     */
    fun normalizePrefix(raw: String, regionCode: String): String? {
        val trimmed = raw.trim()
        // Any other character, such as a letter or "*", rejects the whole pattern instead of being
        // stripped.
        if (trimmed.any { !it.isDigit() && it !in PREFIX_SEPARATORS }) return null
        val digits = trimmed.filter { it.isDigit() }
        if (digits.length < MIN_PREFIX_DIGITS) return null

        return when {
            trimmed.startsWith("+") -> "+$digits"
            // At least two digits must follow "00"; "001" is not treated as international and goes
            // to the domestic branch.
            digits.startsWith("00") && digits.length > 3 -> "+${digits.drop(2)}"
            else -> {
                val region = regionCode.uppercase()
                val cc = util.getCountryCodeForRegion(region)
                // Zero means libphonenumber has no country code for this region, so the pattern
                // cannot be anchored.
                if (cc == 0) return null
                // Strip a region-defined national trunk (NDD) prefix so the pattern is anchored
                // to the country code instead.
                var national = digits
                // Passing true strips non-digit symbols from the trunk prefix so it compares
                // against digits only.
                val ndd = util.getNddPrefixForRegion(region, true)
                if (!ndd.isNullOrEmpty() && national.startsWith(ndd)) national = national.drop(ndd.length)
                // With region IN (code 91, trunk "0"), "0140" becomes "140" and then "+91140". The
                // result is empty only when the pattern was nothing but the trunk prefix.
                if (national.isEmpty()) null else "+$cc$national"
            }
        }
    }

    /**
     * True when [canonical] (an E.164 number) falls outside [regionCode]'s country code.
     * Returns null if the device region has no resolvable country code.
     */
    fun isInternational(canonical: String, regionCode: String): Boolean? {
        val cc = util.getCountryCodeForRegion(regionCode.uppercase())
        if (cc == 0) return null
        return try {
            // With region "ZZ", only numbers with a leading "+" parse, so canonical must already
            // be E.164.
            val parsed = util.parse(canonical, UNKNOWN_REGION)
            // Null rather than false on an unknown region or parse failure lets callers tell
            // "unknown" from "domestic".
            parsed.countryCode != cc
        } catch (e: NumberParseException) {
            null
        }
    }

    private companion object {
        const val UNKNOWN_REGION = "ZZ"
        const val MIN_DIGITS = 5
        const val MIN_PREFIX_DIGITS = 2
        // Non-digit characters a prefix/pattern may contain: + space - ( )
        const val PREFIX_SEPARATORS = "+ -()"
    }
}
