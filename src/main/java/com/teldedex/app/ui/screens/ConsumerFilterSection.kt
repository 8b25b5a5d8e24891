/*
 * Lazy list item that shows the consumer order filters, bound two-way to a filter state owned by
 * the caller.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ConsumerFilterSection(
    private val consumerFilterState: MutableState<ConsumerOrderFilter>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val consumerFilter = readConsumerFilter(consumerFilterState)
        ConsumerOrderFilters(
            selected = consumerFilter,
            onSelected = { newValue: ConsumerOrderFilter ->
                setConsumerFilter(consumerFilterState, newValue)
            }
        )
    }
}
