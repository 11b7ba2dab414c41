/*
 * Builds the four fixed palettes and picks one by name or by the system's dark mode. The three
 * light palettes share one builder, which fixes the white window and incoming bubble and the
 * shared text, danger and divider colors. Each light palette therefore differs only in accent,
 * outgoing bubble, chat gradient and field color. resolve applies the system-dark override before
 * the name lookup in of.
 */
package org.zalnonix.app.ui.theme

import androidx.compose.ui.graphics.Color

object Palettes {
    const val BLUE = "blue"
    const val PURPLE = "purple"
    const val GRAY = "gray"
    const val DARK = "dark"

    /**
     * Holds exactly the four names that of matches, in the order blue, purple, gray, dark.
     */
    val NAMES = listOf(BLUE, PURPLE, GRAY, DARK)

    /**
     * Light palettes reuse the accent as the selected-row color, with white content on both.
     */
    private fun light(
        name: String, primary: Long, mine: Long, onMine: Long,
        chatTop: Long, chatBottom: Long, field: Long,
    ) = Palette(
        name = name, dark = false,
        primary = Color(primary), onPrimary = Color.White,
        selectedRow = Color(primary), onSelectedRow = Color.White,
        mine = Color(mine), onMine = Color(onMine),
        theirs = Color.White, onTheirs = Color(0xFF171C26),
        chatTop = Color(chatTop), chatBottom = Color(chatBottom),
        window = Color.White, fg = Color(0xFF171C26), muted = Color(0xFF7A8394),
        danger = Color(0xFFE2434B), online = Color(0xFF3CB46E),
        field = Color(field), line = Color(0xFFE3E6EC),
    )

    val blue = light(BLUE, 0xFF3390EC, 0xFFE1F5C9, 0xFF172010,
        0xFFC8DCF0, 0xFFDCE8F5, 0xFFF1F3F6)
    val purple = light(PURPLE, 0xFF8257E6, 0xFFEEE5FF, 0xFF201537,
        0xFFD9CDF2, 0xFFECE4FA, 0xFFF3F0FA)
    val gray = light(GRAY, 0xFF4D5866, 0xFFE6E9ED, 0xFF1B1F24,
        0xFFD6D9DD, 0xFFE7E9EC, 0xFFF1F2F3)

    /**
     * Built directly because its onPrimary, selected row and divider colors break the light
     * pattern; its line color equals chatTop.
     */
    val dark = Palette(
        name = DARK, dark = true,
        primary = Color(0xFF5EB5F7), onPrimary = Color(0xFF0E1621),
        selectedRow = Color(0xFF2B5278), onSelectedRow = Color.White,
        mine = Color(0xFF2B5278), onMine = Color(0xFFF2F6FA),
        theirs = Color(0xFF182533), onTheirs = Color(0xFFE9EDF2),
        chatTop = Color(0xFF0E1621), chatBottom = Color(0xFF132131),
        window = Color(0xFF17212B), fg = Color(0xFFE9EDF2), muted = Color(0xFF7D8B99),
        danger = Color(0xFFF2626A), online = Color(0xFF3CB46E),
        field = Color(0xFF242F3D), line = Color(0xFF0E1621),
    )

    /**
     * Any other string, including an empty one, falls back to blue rather than failing.
     */
    fun of(name: String): Palette = when (name) {
        PURPLE -> purple
        GRAY -> gray
        DARK -> dark
        else -> blue
    }

    /**
     * Returns the dark palette when following the system while it is in dark mode,
     * otherwise the palette named [name].
     */
    fun resolve(name: String, followSystem: Boolean, systemDark: Boolean): Palette =
        if (followSystem && systemDark) dark else of(name)
}
