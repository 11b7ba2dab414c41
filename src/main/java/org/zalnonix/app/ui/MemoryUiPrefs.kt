package org.zalnonix.app.ui

import org.zalnonix.app.ui.theme.Palettes

/** 内存版 UiPrefs。 */
class MemoryUiPrefs(
    override var theme: String = Palettes.BLUE,
    override var followSystemDark: Boolean = false,
    override var language: String = UiPrefs.LANG_ZH,
) : UiPrefs
