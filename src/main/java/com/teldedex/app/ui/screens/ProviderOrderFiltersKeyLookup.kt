package com.teldedex.app.ui.screens

/** Maps a list index to the key of the item at that index. */
class ProviderOrderFiltersKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException for an index outside items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
