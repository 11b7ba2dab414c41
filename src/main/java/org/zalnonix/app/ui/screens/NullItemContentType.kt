package org.zalnonix.app.ui.screens

/** Default per-item content type for the lazy list: always null. */
internal object NullItemContentType : Function1<Any?, Nothing?> {
    /**
     * Null for every item leaves the lazy list on its default behaviour.
     */
    override fun invoke(item: Any?): Nothing? = null
}
