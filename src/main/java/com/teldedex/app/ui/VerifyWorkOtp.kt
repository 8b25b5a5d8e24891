package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.OrderStatus
import com.teldedex.app.model.ServiceOrder

private suspend fun verifyWorkOtp(
    order: ServiceOrder,
    purpose: String,
    otp: String,
    consumerProfile: MutableState<ConsumerProfile>
): ServiceOrder {
    // Without an order from the backend, the local copy is updated instead.
    return BackendApi.verifyOrderWorkOtp(order.id, purpose, otp, consumerProfile.value.backendToken)
        ?: if (purpose == "start_work") {
        order.copy(
            providerWorkStartedAtMillis = System.currentTimeMillis().toString()
        )
    } else {
        order.copy(
            workFinishedAtMillis = System.currentTimeMillis().toString(),
            status = OrderStatus.PROVIDER_DONE
        )
    }
}
