/*
 * Adapts a per-item content-type function to an index-based lookup over items.
 */
package org.zalnonix.app.ui.screens

internal class InfoSheetItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any?
{ override fun invoke(index: Int): Any? = contentType(items[index]) }
