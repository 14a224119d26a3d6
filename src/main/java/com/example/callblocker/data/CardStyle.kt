package com.example.callblocker.data

import androidx.annotation.StringRes
import com.example.callblocker.R

/** Layout of the caller card; [key] is its wire value. */
enum class CardStyle(val key: String, @StringRes val label: Int) {
    CLASSIC("classic", R.string.card_style_classic),
    SPOTLIGHT("spotlight", R.string.card_style_spotlight),
    COMPACT("compact", R.string.card_style_compact);

    companion object {
        /** Unknown or blank keys fall back to [CLASSIC]. */
        fun of(key: String): CardStyle = entries.firstOrNull { it.key == key } ?: CLASSIC
    }
}
