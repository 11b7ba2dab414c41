/*
 * Persists theme, follow-system-dark and language in a private SharedPreferences file, each getter
 * falling back to a default when the stored value is missing or outside its allowed list.
 */
package org.zalnonix.app.ui

import android.content.Context
import android.content.SharedPreferences
import org.zalnonix.app.ui.theme.Palettes

/** The persisted store for theme/dark/language. Plain (non-encrypted)
 *  SharedPreferences: none of these are secrets. */
class SharedUiPrefs(context: Context) : UiPrefs {
    private val sp = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    /**
     * Unknown stored names read back as Palettes.BLUE, while the setter stores any string
     * unchecked.
     */
    override var theme: String
        get() = sp.getString(KEY_THEME, null)?.takeIf { it in Palettes.NAMES } ?: Palettes.BLUE
        set(v) = sp.edit().putString(KEY_THEME, v).apply()
    override var followSystemDark: Boolean
        get() = sp.getBoolean(KEY_FOLLOW, false)
        set(v) = sp.edit().putBoolean(KEY_FOLLOW, v).apply()
    /**
     * Here commit writes to disk before returning, whereas the theme and dark setters use
     * asynchronous apply.
     */
    override var language: String
        get() = sp.getString(KEY_LANG, null)?.takeIf { it in UiPrefs.LANGS } ?: UiPrefs.LANG_ZH
        set(v) { sp.edit().putString(KEY_LANG, v).commit() }  // written synchronously

    companion object {
        private const val FILE = "ui_prefs"
        private const val KEY_THEME = "theme"
        private const val KEY_FOLLOW = "follow_system_dark"
        private const val KEY_LANG = "language"
    }
}
