/*
 * Draws a live preview of the caller card and the two pickers that set how it looks.
 * CallerCardPreview builds one shared frame modifier (dimming, clip, gradient, border), then lays
 * out avatar and text in one of three arrangements chosen by CardStyle, handing the round avatar
 * to CardAvatar. CardThemePicker and CardStylePicker hold no state of their own: they list every
 * entry, mark the one equal to selected and report taps through onSelect. The caller must keep the
 * chosen theme and style and pass them back in for the preview and the pickers to change.
 */
package com.example.callblocker.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.callblocker.R
import com.example.callblocker.data.CardStyle
import com.example.callblocker.data.CardTheme

/**
 * Preview of the caller card: name, optional city and avatar, laid out per
 * [CardStyle] and coloured per [CardTheme]. Dimmed when not active.
 */
@Composable
fun CallerCardPreview(
    name: String,
    city: String,
    bitmap: ImageBitmap?,
    isActive: Boolean,
    theme: CardTheme,
    style: CardStyle,
    modifier: Modifier = Modifier,
) {
    // COMPACT is a rounded "pill" (corner 40dp); the rest use the card radius.
    val shape = RoundedCornerShape(if (style == CardStyle.COMPACT) 40.dp else 24.dp)
    // Theme fields are turned into Color values here. Ink is used for the name; inkSoft is used
    // for the city and caption lines.
    val ink = Color(theme.ink)
    val inkSoft = Color(theme.inkSoft)
    // A blank name (empty or whitespace only) is replaced by a placeholder string, so every later
    // use, including the avatar initial, sees the placeholder. A non-blank name is shown as given,
    // without trimming.
    val displayName = if (name.isBlank()) stringResource(R.string.card_preview_no_name) else name
    // Brush.linearGradient uses these as evenly spaced colour stops, running by default from the
    // top-left corner to the bottom-right.
    val gradient = theme.gradient.map { Color(it) }

    // Modifier order matters here. Alpha comes first, so the whole card, including border and
    // content, drops to 45% opacity when inactive. Clip comes before background, so the gradient
    // is cut to the rounded shape. The border uses the same shape so its edge lines up. Each style
    // adds its own padding after this chain, which keeps the content inside the border.
    val frame = modifier
        .fillMaxWidth()
        .alpha(if (isActive) 1f else 0.45f)
        .clip(shape)
        .background(Brush.linearGradient(gradient))
        .border(2.dp, Color(theme.border), shape)

    // The three branches differ in avatar size (72, 104 and 48 dp), padding and font sizes.
    // CLASSIC and SPOTLIGHT always show the caption line and add the city line only when the city
    // isn't blank.
    when (style) {
        // Horizontal: avatar, then name + city stacked.
        CardStyle.CLASSIC -> Row(
            modifier = frame.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CardAvatar(theme, bitmap, displayName, 72.dp)
            Column(
                modifier = Modifier.padding(start = 16.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Long names are cut to one line with an ellipsis, so the text column keeps a
                // fixed height.
                Text(
                    text = displayName,
                    color = ink,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (city.isNotBlank()) {
                    Text(
                        text = city,
                        color = inkSoft,
                        fontSize = 15.sp,
                    )
                }
                Text(
                    text = stringResource(R.string.card_name_by_caller),
                    style = MaterialTheme.typography.labelSmall,
                    color = inkSoft,
                )
            }
        }
        // Vertical / hero: centred stack with a large avatar.
        CardStyle.SPOTLIGHT -> Column(
            modifier = frame.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            CardAvatar(theme, bitmap, displayName, 104.dp)
            Text(
                text = displayName,
                modifier = Modifier.padding(top = 12.dp),
                color = ink,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (city.isNotBlank()) {
                Text(text = city, color = inkSoft, fontSize = 15.sp)
            }
            Text(
                text = stringResource(R.string.card_name_by_caller),
                style = MaterialTheme.typography.labelSmall,
                color = inkSoft,
            )
        }
        // Pill: avatar left, name + subtitle right, asymmetric padding.
        CardStyle.COMPACT -> Row(
            modifier = frame.padding(start = 8.dp, top = 8.dp, end = 20.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CardAvatar(theme, bitmap, displayName, 48.dp)
            Column(
                modifier = Modifier.padding(start = 12.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = displayName,
                    color = ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // COMPACT has room for only one subtitle. It shows the city when the city isn't
                // blank; otherwise it shows the caption that the other styles place below the
                // city.
                Text(
                    text = city.ifBlank { stringResource(R.string.card_name_by_caller) },
                    color = inkSoft,
                    fontSize = 13.sp,
                )
            }
        }
    }
}

/** The circular avatar shown inside the card — photo, or an initial on a themed accent. */
@Composable
private fun CardAvatar(theme: CardTheme, bitmap: ImageBitmap?, name: String, size: Dp) {
    // The circle is clipped first, then filled with the accent colour, then given a 3 dp border,
    // all using CircleShape. The accent colour is the background for the initial when there is no
    // photo.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Color(theme.accent))
            .border(3.dp, Color(theme.border), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            // The photo is 6 dp smaller than the circle, which allows for the 3 dp border on each
            // side, so it sits inside the ring. For example, a 72 dp avatar holds a 66 dp image,
            // cropped to fill its own circle.
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.size(size - 6.dp).clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The initial is the first character of the trimmed name, in upper case. The preview
            // passes displayName, which for a non-blank name always has such a character. Font
            // size scales with the circle: 0.42 × 72 dp gives about 30 sp, 104 dp gives about 44
            // sp, and 48 dp gives about 20 sp.
            Text(
                text = name.trim().first().uppercase(),
                // Initial in the theme's on-accent colour.
                color = Color(theme.onAccent),
                fontSize = (size.value * 0.42f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Horizontal swatch row. Each circle shows the theme's gradient with its
 * border colour (a primary ring when selected); the selected one shows a
 * check in the theme's ink.
 */
@Composable
fun CardThemePicker(
    selected: CardTheme,
    onSelect: (CardTheme) -> Unit,
) {
    // horizontalScroll lets the swatches run past the screen width instead of being squeezed
    // together. rememberScrollState keeps the scroll position across recompositions.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One column is drawn for each CardTheme entry, in declaration order. Only the entry equal
        // to selected gets the highlighted ring and check mark.
        CardTheme.entries.forEach { theme ->
            // stringResource is @Composable — resolve before the lambdas below; theme is immutable.
            val label = stringResource(theme.label)
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                val gradient = theme.gradient.map { Color(it) }
                // The selected swatch gets a thicker 3 dp ring in the app's primary colour instead
                // of its own 1 dp border colour. selectable with Role.RadioButton makes the whole
                // circle the tap target and marks it for accessibility services as one choice in a
                // group. A tap calls onSelect with that theme, even when the theme is already
                // selected.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(Brush.linearGradient(gradient))
                        .border(
                            width = if (theme == selected) 3.dp else 1.dp,
                            color = if (theme == selected) MaterialTheme.colorScheme.primary else Color(theme.border),
                            shape = CircleShape,
                        )
                        .selectable(selected = theme == selected, role = Role.RadioButton) { onSelect(theme) },
                    contentAlignment = Alignment.Center,
                ) {
                    if (theme == selected) {
                        // Check in the theme's own ink so it shows on ITS gradient.
                        Icon(Icons.Default.Check, contentDescription = label, tint = Color(theme.ink))
                    }
                }
                Text(
                    text = label,
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * The layout picker: avatar beside name (CLASSIC), big and centred (SPOTLIGHT),
 * or the pill (COMPACT), as one segmented row.
 */
@Composable
fun CardStylePicker(
    selected: CardStyle,
    onSelect: (CardStyle) -> Unit,
) {
    // This is a single-choice row: a button shows as selected only when its style equals selected.
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        // itemShape(i, size) rounds only the outer corners of the first and last buttons, so the
        // segments join into one bar. Both the index and the count come from CardStyle.entries, so
        // the shapes stay correct when a style is added.
        CardStyle.entries.forEachIndexed { i, style ->
            SegmentedButton(
                selected = style == selected,
                onClick = { onSelect(style) },
                shape = SegmentedButtonDefaults.itemShape(i, CardStyle.entries.size),
                label = { Text(stringResource(style.label)) },
            )
        }
    }
}
