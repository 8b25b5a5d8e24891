package com.teldedex.app.ui.screens

// Maps a list index to the key of the item at that index.
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
