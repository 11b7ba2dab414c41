/*
 * Turns a per-item key function into an index-based one over items.
 */
package org.zalnonix.app.ui.screens

internal class EmojiPanelItemsKey(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any
{ override fun invoke(index: Int): Any = key(items[index]) }
