/*
 * Lazy list item that shows the provider order filters, bound two-way to a filter state owned by
 * the caller.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ProviderFilterSection(
    private val providerFilterState: MutableState<ProviderOrderFilter>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val providerFilter = readProviderFilter(providerFilterState)
        ProviderOrderFilters(
            selected = providerFilter,
            onSelected = { newValue: ProviderOrderFilter ->
                setProviderFilter(providerFilterState, newValue)
            }
        )
    }
}
