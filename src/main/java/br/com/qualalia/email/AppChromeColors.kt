/*
 * Holds the colour palette for the app's outer screen areas. Each default is chosen from the
 * darkTheme flag, so one constructor call with a boolean gives a full light or dark set. Any field
 * can still be overridden by name, and copy() gives variants of a palette.
 */
package br.com.qualalia.email

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Default values are evaluated in parameter order, so each one can read darkTheme. darkTheme has
 * no default and must always be passed.
 */
internal data class AppChromeColors(
    val darkTheme: Boolean,
    val topBar: Color = if (darkTheme) {
        Color(0xFF4C14A8)
    } else {
        Color(0xFF6E2CDB)
    },
    val listBackground: Color = if (darkTheme) {
        Color(0xFF070D1B)
    } else {
        Color(0xFFF9F4FF)
    },
    val bottomBar: Color = if (darkTheme) {
        Color(0xEE0A1020)
    } else {
        Color.White
    },
    val card: Color = if (darkTheme) {
        Color(0xFF11182A)
    } else {
        Color.White
    },
    val selectedCard: Color = if (darkTheme) {
        Color(0xFF202A4A)
    } else {
        Color(0xFFF0E6FF)
    },
    val primaryText: Color = if (darkTheme) {
        Color.White
    } else {
        Color(0xFF10122E)
    },
    val secondaryText: Color = if (darkTheme) {
        Color(0xFFC2C8E8)
    } else {
        Color(0xFF667085)
    },
    val accentText: Color = if (darkTheme) {
        Color(0xFFE2B7FF)
    } else {
        Color(0xFF6E2CDB)
    },
    val emailText: Color = if (darkTheme) {
        Color(0xFFD35CFF)
    } else {
        Color(0xFF9B22FF)
    },
    val chip: Color = if (darkTheme) {
        Color(0xFF1B2450)
    } else {
        Color.White
    },
    val chipSelected: Brush = Brush.horizontalGradient(
        listOf(
            Color(0xFF00CFFF),
            Color(0xFF123DFF),
            Color(0xFF7B2CFF)
        )
    ),
    val chipText: Color = if (darkTheme) {
        Color(0xFFE9ECFF)
    } else {
        Color(0xFF33245B)
    },
    val star: Color = if (darkTheme) {
        Color(0xFFB96BFF)
    } else {
        Color(0xFF6F1AB6)
    }
)
