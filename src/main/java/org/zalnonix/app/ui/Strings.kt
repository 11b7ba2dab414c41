package org.zalnonix.app.ui

/** User-facing text lookup: [ResourceStrings] resolves raw ids against resources. */
interface Strings {
    /**
     * id is a string resource id, and args fill its format placeholders.
     */
    operator fun get(id: Int, vararg args: Any): String
}
