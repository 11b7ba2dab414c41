package org.zalnonix.app.ui.screens

/**
 * Returns null for every item, whatever its type or value.
 */
internal object InfoSheetItemsNullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
