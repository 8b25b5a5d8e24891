/*
 * Wraps a filter and its callback as a no-argument function that passes that filter on.
 */
package com.teldedex.app.ui.screens

internal class ProviderOrderFilterSelect(
    private val onSelected: (ProviderOrderFilter) -> Unit,
    private val filter: ProviderOrderFilter,
) : () -> Unit {
    override fun invoke() {
        onSelected(filter)
    }
}
