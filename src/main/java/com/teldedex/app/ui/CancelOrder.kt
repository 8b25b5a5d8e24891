/*
 * Cancels a service order by sending the backend an updated copy with its status set to cancelled.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.OrderStatus
import com.teldedex.app.model.ServiceOrder

private suspend fun cancelOrder(
    orderToCancel: ServiceOrder,
    consumerProfile: MutableState<ConsumerProfile>,
) {
    // Only the copy carries the new status, so orderToCancel itself is left unchanged; the token
    // is read from the profile state at call time.
    BackendApi.updateOrder(
        orderToCancel.copy(status = OrderStatus.CANCELLED),
        consumerProfile.value.backendToken,
    )
}
