package com.teldedex.app.ui.screens

/** Maps a list index to the content type of the item at that index. */
class ProviderOrderFiltersContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException for an index outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
