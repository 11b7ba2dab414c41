/*
 * Resolves the Palette for the given theme id and darkness, maps its colors into a Material3 color
 * scheme, and provides both the Palette and the scheme to the content.
 */
package org.zalnonix.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Поставляет текущую Palette всему дереву — читать из composable через
 *  LocalPalette.current. Дефолт — синяя тема. */
val LocalPalette: ProvidableCompositionLocal<Palette> = staticCompositionLocalOf { Palettes.blue }

/**
 * Один корень темы: вход — канонический theme id и override тёмности.
 * Палитра вычисляется Palettes.resolve(); здесь она только мапится
 * в Material3 ColorScheme и публикуется через CompositionLocal.
 */
@Composable
fun MyTgTheme(theme: String, dark: Boolean, content: @Composable () -> Unit) {
    // The system dark flag is read on each recomposition and passed to resolve together with the
    // override; how the two combine is decided inside resolve.
    val p = Palettes.resolve(theme, dark, isSystemInDarkTheme())
    // Branches on p.dark from the resolved palette, not on the dark parameter, so the scheme's
    // darkness always matches the published Palette.
    val scheme = if (p.dark) {
        darkColorScheme(
            primary = p.primary,
            onPrimary = p.onPrimary,
            primaryContainer = p.selectedRow,
            onPrimaryContainer = p.onSelectedRow,
            secondaryContainer = p.selectedRow,
            background = p.window,
            onBackground = p.fg,
            surface = p.window,
            onSurface = p.fg,
            surfaceVariant = p.field,
            onSurfaceVariant = p.muted,
            error = p.danger,
            outline = p.muted,
        )
    } else {
        // Unlike the dark branch, selectedRow is not mapped here, so primaryContainer and
        // secondaryContainer keep the Material3 light defaults.
        lightColorScheme(
            primary = p.primary,
            onPrimary = p.onPrimary,
            background = p.window,
            onBackground = p.fg,
            surface = p.window,
            onSurface = p.fg,
            surfaceVariant = p.field,
            onSurfaceVariant = p.muted,
            error = p.danger,
            outline = p.muted,
        )
    }
    // LocalPalette is static, so a new Palette recomposes the whole content subtree, not only its
    // readers.
    CompositionLocalProvider(LocalPalette provides p) {
        MaterialTheme(
            colorScheme = scheme,
            content = content,
        )
    }
}
