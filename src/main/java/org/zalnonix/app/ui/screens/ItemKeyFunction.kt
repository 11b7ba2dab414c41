package org.zalnonix.app.ui.screens

/** Maps an item index to the key of the item at that index. */
internal class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Index must be within items, and keys must be unique across the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
