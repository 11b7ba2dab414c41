package org.zalnonix.app.ui.screens

/** a lambda that returns null for every item. */
internal object EmojiPanelItemsNullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
