/*
 * Contract for three read-write UI settings plus the two language codes, where LANGS lists every
 * accepted code.
 */
package org.zalnonix.app.ui

/** UI preferences: theme, follow-system-dark and language. */
interface UiPrefs {
    var theme: String
    var followSystemDark: Boolean
    var language: String
    companion object {
        const val LANG_ZH = "zh"
        const val LANG_EN = "en"
        val LANGS = listOf(LANG_ZH, LANG_EN)
    }
}
