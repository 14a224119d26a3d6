/*
 * A fixed set of caller-card colour themes, each with a wire key, a label resource and its
 * colours; of() maps a stored key back to a theme.
 */
package com.example.callblocker.data

import androidx.annotation.StringRes
import com.example.callblocker.R

/** Colours of the caller card as ARGB values; [key] is its wire value. */
enum class CardTheme(
    val key: String,
    @StringRes val label: Int,
    val ink: Long,
    val inkSoft: Long,
    val border: Long,
    val accent: Long,
    val onAccent: Long,
    val gradient: List<Long>,
) {
    /**
     * Arguments follow the constructor order: ink, inkSoft, border, accent, onAccent, then the
     * gradient stops, and every theme here lists two stops. The literals are beyond Int range,
     * which is why the colour fields are Long.
     */
    GOLD("gold", R.string.card_theme_gold, 0xFF3A2A05, 0xFF6B5420, 0xFFB8860B, 0xFF8B6508, 0xFFFFF8E1, listOf(0xFFFFF3C4, 0xFFF5C84C)),
    MIDNIGHT("midnight", R.string.card_theme_midnight, 0xFFFFFFFF, 0xFFB0BEC5, 0xFF37474F, 0xFF546E7A, 0xFFFFFFFF, listOf(0xFF0F172A, 0xFF1E293B)),
    NEON("neon", R.string.card_theme_neon, 0xFFE6FFF5, 0xFF9FFFD6, 0xFF3DFF9A, 0xFF3DFF9A, 0xFF06231B, listOf(0xFF06231B, 0xFF0B3D2E)),
    OCEAN("ocean", R.string.card_theme_ocean, 0xFFFFFFFF, 0xFFD0ECF7, 0xFF4FC3F7, 0xFF0277BD, 0xFFFFFFFF, listOf(0xFF0288D1, 0xFF26C6DA)),
    ROSE("rose", R.string.card_theme_rose, 0xFF4A1024, 0xFF7A3A52, 0xFFF48FB1, 0xFFD81B60, 0xFFFFFFFF, listOf(0xFFFFE4EC, 0xFFF8BBD0)),
    ROYAL("royal", R.string.card_theme_royal, 0xFFFFFFFF, 0xFFD1C4E9, 0xFFFFD54F, 0xFFFFD54F, 0xFF311B92, listOf(0xFF311B92, 0xFF5E35B1)),
    SUNSET("sunset", R.string.card_theme_sunset, 0xFFFFFFFF, 0xFFFFE0D0, 0xFFFFAB91, 0xFFBF360C, 0xFFFFFFFF, listOf(0xFFFF7043, 0xFFEC407A));

    /**
     * Matching is exact and case-sensitive, so "Gold" also falls back to GOLD.
     */
    companion object {
        /** Unknown or blank keys fall back to [GOLD]. */
        fun of(key: String): CardTheme = entries.firstOrNull { it.key == key } ?: GOLD
    }
}
