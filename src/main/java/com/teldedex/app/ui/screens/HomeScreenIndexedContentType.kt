/*
 * Looks up items[index] and returns contentType of that item; an index outside the list throws.
 */
package com.teldedex.app.ui.screens

class HomeScreenIndexedContentType<T>(private val contentType: (T) -> Any?,
                                      private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
