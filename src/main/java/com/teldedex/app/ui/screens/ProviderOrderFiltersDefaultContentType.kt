package com.teldedex.app.ui.screens

/** Default content type for each item of [LazyListScope.items]: none. */
object ProviderOrderFiltersDefaultContentType : (Any?) -> Any? {
    /**
     * Null gives every item no particular content type.
     */
    override fun invoke(it: Any?): Any? = null
}
