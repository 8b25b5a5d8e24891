package com.teldedex.app.ui.screens

// Default per-item lambda of the lazy list items call; always yields null.
object DefaultItemKey : (Any?) -> Any? {
    /**
     * A null key leaves identity to the list, which then keys items by position.
     */
    override fun invoke(it: Any?): Nothing? = null
}
