package com.teldedex.app.ui.screens

/**
 * Maps a list index to that item's key; an index outside items throws.
 */
class ItemKeyAt<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
