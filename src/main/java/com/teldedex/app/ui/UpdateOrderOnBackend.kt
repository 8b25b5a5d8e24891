/*
 * Sends an edited order to the backend's update call, using the backend token that the consumer
 * profile holds at call time.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ServiceOrder

suspend fun updateOrderOnBackend(
    updatedOrder: ServiceOrder,
    consumerProfile: MutableState<ConsumerProfile>
) {
    BackendApi.updateOrder(
        order = updatedOrder,
        token = consumerProfile.value.backendToken
    )
}
