package org.zalnonix.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Color palette for the UI; [dark] marks a dark palette.
 */
data class Palette(
    val name: String,
    val dark: Boolean,
    // accent / interaction
    val primary: Color,
    val onPrimary: Color,        // content on primary
    val selectedRow: Color,
    val onSelectedRow: Color,
    val mine: Color,             // outgoing bubble
    val onMine: Color,
    val theirs: Color,           // incoming bubble
    val onTheirs: Color,
    val chatTop: Color,          // chat background gradient
    val chatBottom: Color,
    // surfaces / dividers
    val window: Color,
    val fg: Color,               // primary text
    val muted: Color,
    val danger: Color,
    val online: Color,
    val field: Color,
    val line: Color,             // dividers
)
