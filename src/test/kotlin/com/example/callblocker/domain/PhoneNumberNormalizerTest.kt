/*
 * Checks PhoneNumberNormalizer's three calls. normalize turns dialled text plus a region code into
 * E.164 or null. normalizePrefix anchors a partial number to a country code. isInternational
 * compares a number's country with the device region and returns null when either cannot be
 * classified.
 */
package com.example.callblocker.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PhoneNumberNormalizerTest {
    private val normalizer = PhoneNumberNormalizer()

    @Test
    fun normalizesLocalAndInternationalFormsToE164() {
        // Region codes are case-insensitive, and spaces, parentheses and dashes are ignored. A
        // number that already starts with + keeps its own country whatever region is passed.
        assertEquals("+14155551234", normalizer.normalize(" (415) 555-1234 ", "us"))
        assertEquals("+442079460018", normalizer.normalize("+44 20 7946 0018", "US"))
        // In national form the leading 0 is dropped and 44 is added, giving the same result as the
        // international form above.
        assertEquals("+442079460018", normalizer.normalize("020 7946 0018", "GB"))
        // Too-short, non-numeric and over-long inputs all give null.
        assertNull(normalizer.normalize("1234", "US"))
        assertNull(normalizer.normalize("hello", "US"))
        assertNull(normalizer.normalize("12345678901234567890", "US"))
    }

    @Test
    fun prefixesAreAnchoredToACountryCode() {
        assertEquals("+1800", normalizer.normalizePrefix("+1 800", "IN"))
        // In IN, 00 is read as the international prefix, so 001140 becomes +1 followed by 140.
        assertEquals("+1140", normalizer.normalizePrefix("001140", "IN"))
        // The KnownSeries constant must equal what normalizePrefix builds for 140 in its region,
        // so the two cannot drift apart.
        assertEquals(KnownSeries.INDIA_TELEMARKETING, normalizer.normalizePrefix("140", KnownSeries.INDIA_REGION))
        // The national trunk 0 is dropped before the region's code 91 is added.
        assertEquals("+9180", normalizer.normalizePrefix("080", "in"))
        assertNull(normalizer.normalizePrefix("0", "IN"))
        assertNull(normalizer.normalizePrefix("14x0", "IN"))
        // An unknown region gives null even for valid digits.
        assertNull(normalizer.normalizePrefix("140", "ZZ"))
    }

    @Test
    fun internationalIsRelativeToTheDeviceRegion() {
        assertEquals(false, normalizer.isInternational("+14155551234", "US"))
        assertEquals(true, normalizer.isInternational("+442079460018", "US"))
        assertNull(normalizer.isInternational("+14155551234", "ZZ"))
        assertNull(normalizer.isInternational("not a number", "US"))
    }
}
