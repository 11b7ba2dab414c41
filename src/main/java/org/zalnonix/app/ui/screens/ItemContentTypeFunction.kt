package org.zalnonix.app.ui.screens

/** Maps an item index to the content type of the item at that index. */
internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An out-of-range index throws; items with equal types can share recycled compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
