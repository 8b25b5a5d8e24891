/*
 * Turns a per-item key function into an index-based lookup over filters.
 */
package com.teldedex.app.ui.screens

internal fun <T> consumerOrderFilterKeyAt(
    key: (T) -> Any,
    filters: List<T>
): (Int) -> Any = { index ->
    val filter = filters[index]
    key(filter)
}
