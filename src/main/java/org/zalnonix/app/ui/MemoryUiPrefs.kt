package org.zalnonix.app.ui

/** 内存版 UiPrefs。 */
class MemoryUiPrefs(
    override var theme: String = "blue",
    override var followSystemDark: Boolean = false,
    override var language: String = "zh",
) : UiPrefs
