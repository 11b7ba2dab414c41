/*
 * Adapts a per-item grid span function to take an index instead, looking the element up in items,
 * so indices must lie within it.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class EmojiPanelItemsSpan(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<*>) : (LazyGridItemSpanScope, Int) -> GridItemSpan
{ override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index]) }
