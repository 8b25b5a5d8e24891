/*
 * Turns a per-item content type function into an index-based lookup over filters.
 */
package com.teldedex.app.ui.screens

internal fun <T> consumerOrderFilterContentTypeAt(
    contentType: (T) -> Any?,
    filters: List<T>
): (Int) -> Any? = { index ->
    val filter = filters[index]
    contentType(filter)
}
