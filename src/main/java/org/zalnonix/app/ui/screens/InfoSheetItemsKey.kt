package org.zalnonix.app.ui.screens

/**
 * Maps an index to key(items[index]); the index must be in range.
 */
internal class InfoSheetItemsKey(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any
{ override fun invoke(p1: Int): Any = key(items[p1]) }
