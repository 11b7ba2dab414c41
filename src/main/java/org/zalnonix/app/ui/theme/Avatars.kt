/*
 * Maps a display name to one of six two-color avatar gradients and to the letter shown inside the
 * avatar; because index sums the name's bytes, the same name always gets the same gradient.
 */
package org.zalnonix.app.ui.theme

import androidx.compose.ui.graphics.Color

object Avatars {
    private val GRADIENTS: List<Pair<Color, Color>> = listOf(
        Color(0xFFFF9C5B) to Color(0xFFF2763A),
        Color(0xFF72D5FD) to Color(0xFF2A9EF1),
        Color(0xFFA0DE7E) to Color(0xFF54CB68),
        Color(0xFFA695E7) to Color(0xFF7B6BDB),
        Color(0xFFFF885E) to Color(0xFFFF516A),
        Color(0xFF53EDD6) to Color(0xFF28C9B7),
    )

    /** Stable hash: (sum of UTF-8 bytes) modulo the number of gradients. */
    fun index(name: String): Int {
        var sum = 0
        // Masking with 0xFF reads each byte as 0..255, so "Ab" sums to 65 + 98 = 163, and 163 % 6
        // = 1.
        for (b in name.toByteArray(Charsets.UTF_8)) sum += b.toInt() and 0xFF
        return sum % GRADIENTS.size
    }

    fun gradient(name: String): Pair<Color, Color> = GRADIENTS[index(name)]

    fun initial(name: String): String {
        val t = name.trim()
        // A name that is empty or only whitespace gets "?".
        val ch = t.firstOrNull() ?: return "?"
        // A leading surrogate keeps both UTF-16 units so the character is not split in half, and
        // it is not uppercased.
        return if (Character.isSurrogate(ch)) t.take(2) else ch.uppercaseChar().toString()
    }
}
