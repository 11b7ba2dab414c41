/*
 * Resolves string ids through a locale-overridden context that is rebuilt only when the stored
 * language differs from the one last applied, so repeated lookups reuse the cached context.
 */
package org.zalnonix.app.ui

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Resources-backed Strings with live language switching. Caches a Configuration-overridden
 *  context, rebuilt whenever the preferred language changes. */
class ResourceStrings(context: Context, private val prefs: UiPrefs) : Strings {
    private val app = context.applicationContext
    private var lang: String = ""
    private var localized: Context = app

    override fun get(id: Int, vararg args: Any): String {
        val language = prefs.language
        if (language != lang) {
            val cfg = Configuration(app.resources.configuration)
            // Any language other than LANG_EN maps to Simplified Chinese.
            cfg.setLocale(if (language == UiPrefs.LANG_EN) Locale.ENGLISH else Locale.SIMPLIFIED_CHINESE)
            localized = app.createConfigurationContext(cfg)
            lang = language
        }
        // Without args, the plain getString overload returns the raw text with no format
        // substitution.
        return if (args.isEmpty()) localized.getString(id) else localized.getString(id, *args)
    }
}
