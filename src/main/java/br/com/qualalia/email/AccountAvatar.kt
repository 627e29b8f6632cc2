/*
 * Derives an account avatar's two-letter initials and its background color, the color coming from
 * the lower-cased email's hash reduced into the six-entry palette; Kotlin's mod keeps a negative
 * hash inside 0..5.
 */
package br.com.qualalia.email

import androidx.compose.ui.graphics.Color

// Dark enough for white initials on top.
private val avatarPalette = listOf(
    Color(0xFF6E2CDB),
    Color(0xFF1565C0),
    Color(0xFF00796B),
    Color(0xFFC62828),
    Color(0xFFAD1457),
    Color(0xFF4E342E),
)

/**
 * First letters of the first two words, or the first two letters of a single word, upper case.
 * Non-letters are dropped, so "ana.souza@x.com" gives "AN" and "Ana Souza" gives "AS".
 */
internal fun initials(text: String): String {
    val words = text.trim().split(Regex("\\s+")).map { word -> word.filter { it.isLetter() } }.filter { it.isNotEmpty() }
    // Blank or letterless text leaves no words, so the result is an empty string.
    val letters = if (words.size >= 2) "${words[0][0]}${words[1][0]}" else words.firstOrNull().orEmpty().take(2)
    return letters.uppercase()
}

// Keyed on the lower-cased email, so the same address always gets the same color.
internal fun avatarColor(email: String): Color =
    avatarPalette[email.lowercase().hashCode().mod(avatarPalette.size)]
