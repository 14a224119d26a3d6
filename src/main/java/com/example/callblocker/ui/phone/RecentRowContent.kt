/*
 * Renders a recent-call row's one-line title, showing the name when present, otherwise the number.
 * The text is colored by block state and call kind and truncated with an ellipsis.
 */
package com.example.callblocker.ui.phone

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.example.callblocker.data.CallKind
import com.example.callblocker.data.RecentCall
import com.example.callblocker.ui.theme.StatusColors

@Composable
internal fun RecentRowContent(
    call: RecentCall,
    number: String,
    blockState: BlockState,
    scheme: ColorScheme,
    status: StatusColors,
) {
    Text(
        text = call.name ?: number,
        color = when {
            // Blocking is checked before call kind, so a blocked missed call shows the error
            // color, not the missed color.
            blockState != BlockState.NONE -> scheme.error
            call.kind == CallKind.MISSED -> status.missed
            else -> scheme.onSurface
        },
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
