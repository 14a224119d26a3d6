/*
 * Shared Compose building blocks (an icon avatar, a section heading, an empty-list placeholder)
 * and helpers that format country names, phone numbers and rejection reasons. prettyNumber and
 * callerText use libphonenumber with the user's region code, and reasonText maps a DecisionReason
 * to a string resource.
 */
package com.example.callblocker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.callblocker.R
import com.example.callblocker.domain.DecisionReason
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

/** Round icon plate used at the start of cards and tiles. */
@Composable
fun StatusAvatar(icon: Painter, containerColor: Color, contentColor: Color) {
    // The 40 dp box is clipped to a circle before the background is drawn, so the colour fills
    // only the circle, with the 22 dp icon centred in it.
    Box(
        modifier = Modifier.size(40.dp).clip(CircleShape).background(containerColor),
        contentAlignment = Alignment.Center,
    ) {
        // With no content description, accessibility services give the icon no label of its own.
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = contentColor)
    }
}

@Composable
fun SectionHeader(title: String) {
    // Marked as a heading so screen readers can move from section to section.
    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.semantics { heading() })
}

/** Centered placeholder for an empty list, with an optional action. */
@Composable
fun EmptyState(
    icon: Painter,
    title: String,
    subtitle: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        // The button appears only when both a label and an action are given; either one alone
        // shows no button.
        if (actionLabel != null && onAction != null) {
            FilledTonalButton(onClick = onAction) { Text(actionLabel) }
        }
    }
}

/** Display name of a country, or null when the region code names none. */
fun countryName(regionCode: String): String? =
    if (regionCode.isBlank()) null
    else Locale("", regionCode).displayCountry.takeIf { it.isNotBlank() && it != regionCode }

/** The number formatted for reading: national form at home, international otherwise; [raw] if unparseable. */
fun prettyNumber(raw: String, regionCode: String): String {
    val util = PhoneNumberUtil.getInstance()
    // Upper-cased to match the upper-case codes that getRegionCodeForNumber returns.
    val region = regionCode.uppercase()
    return try {
        // A number without a leading + is read in the given region's national format; one with +
        // carries its own country code.
        val parsed = util.parse(raw, region)
        // Example with region US: a parsed US number gets NATIONAL form, and one with country code
        // 44 gets INTERNATIONAL form beginning +44. A number whose region can't be determined is
        // not treated as home.
        val home = util.getRegionCodeForNumber(parsed) == region
        util.format(parsed, if (home) PhoneNumberUtil.PhoneNumberFormat.NATIONAL else PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
    } catch (e: NumberParseException) {
        // Unparseable input, including an empty string, comes back unchanged; callerText then
        // replaces a blank result with the unknown-number text.
        raw
    }
}

/** Why a call was rejected, as shown in the history. */
fun reasonText(reason: DecisionReason): Int = when (reason) {
    // Any reason not listed here falls to the generic blocked text in the else branch.
    DecisionReason.PREFIX_BLOCKED -> R.string.reason_series
    DecisionReason.STRICT_MODE -> R.string.reason_strict
    DecisionReason.HIDDEN_NUMBER -> R.string.reason_hidden
    DecisionReason.INTERNATIONAL -> R.string.reason_international
    DecisionReason.AI_LISTED -> R.string.reason_ai
    DecisionReason.SPOOFED_NUMBER -> R.string.reason_spoofed
    else -> R.string.reason_blocked
}

/** The caller as shown in the history: formatted number, or "private" for a hidden one. */
@Composable
fun callerText(number: String?, regionCode: String): String =
    if (number == null) stringResource(R.string.history_private_number)
    else prettyNumber(number, regionCode).ifBlank { stringResource(R.string.history_unknown_number) }
