package org.zalnonix.app.ui.screens

// Default content type for list items: always null.
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
