/*
 * Picks a light or dark Material colour scheme from the system setting and provides the matching
 * StatusColors through LocalStatusColors. Composables inside CallBlockerTheme read them with
 * LocalStatusColors.current. Only primary and secondary are set; every other scheme colour is
 * Material's default.
 */
package com.example.callblocker.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Colours for call and protection status that the Material scheme has no slot for. */
@Immutable
data class StatusColors(
    val heroStart: Color,
    val heroEnd: Color,
    val trusted: Color,
    val missed: Color,
)

private val LightStatus = StatusColors(Color(0xFF1565C0), Color(0xFF00897B), Color(0xFF2E7D32), Color(0xFFE65100))
private val DarkStatus = StatusColors(Color(0xFF0D47A1), Color(0xFF00695C), Color(0xFF81C784), Color(0xFFFFB74D))

/**
 * Code composed outside CallBlockerTheme gets the light set. Because the local is static, a change
 * of value recomposes everything under the provider, which happens only when dark mode flips.
 */
val LocalStatusColors = staticCompositionLocalOf { LightStatus }

@Composable
fun CallBlockerTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val scheme = if (dark) {
        darkColorScheme(primary = Color(0xFF90CAF9), secondary = Color(0xFF80CBC4))
    } else {
        lightColorScheme(primary = Color(0xFF1565C0), secondary = Color(0xFF00897B))
    }
    CompositionLocalProvider(LocalStatusColors provides if (dark) DarkStatus else LightStatus) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
