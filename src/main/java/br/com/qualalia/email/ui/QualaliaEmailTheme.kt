/*
 * Two Material 3 color schemes and the composable that wraps content in one of them, chosen by the
 * darkTheme flag.
 */
package br.com.qualalia.email.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Overrides only the listed roles; every other role keeps the lightColorScheme default.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF6E2CDB),
    onPrimary = Color.White,
    secondary = Color(0xFF6F1AB6),
    background = Color(0xFFF9F4FF),
    onBackground = Color(0xFF10122E),
    surface = Color.White,
    onSurface = Color(0xFF10122E),
)

/**
 * Same roles as LightColors, with the rest taken from the darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFE2B7FF),
    onPrimary = Color(0xFF10122E),
    secondary = Color(0xFFB96BFF),
    background = Color(0xFF070D1B),
    onBackground = Color.White,
    surface = Color(0xFF11182A),
    onSurface = Color.White,
)

/**
 * The app's purple Material theme, light or dark.
 */
@Composable
fun QualaliaEmailTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // The flag alone decides the scheme; the content is passed through unchanged.
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
