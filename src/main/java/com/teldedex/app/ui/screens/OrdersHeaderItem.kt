/*
 * Picks the orders header from the mode and whether an order is selected. In consumer mode the
 * header shows counts and always takes onBack. Otherwise the provider header's back action calls
 * onBack when the list is showing.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.teldedex.app.model.ServiceOrder

@Composable
internal fun LazyItemScope.OrdersHeaderItem(
    mode: OrdersMode,
    orders: List<ServiceOrder>,
    completedCount: Int,
    activeCount: Int,
    onBack: () -> Unit,
    selectedOrder: ServiceOrder?,
    selectedOrderId: MutableState<String?>,
) {
    if (mode == OrdersMode.CONSUMER) {
        // The total is orders.size, and the last argument is true only while no order is selected.
        ConsumerOrdersHeader(
            orders.size,
            completedCount,
            activeCount,
            onBack,
            selectedOrder == null,
        )
    } else if (selectedOrder == null) {
        ProviderOrdersHeader(onBack)
    } else {
        // With an order open, the header's back action returns to the list.
        val onClick = remember(selectedOrderId) {
            {
                selectedOrderId.value = null
            }
        }
        // This reuses the same provider header, so only the back behaviour differs.
        ProviderOrdersHeader(onClick)
    }
}
