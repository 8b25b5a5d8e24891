package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.ProviderProfileStorage
import com.teldedex.app.data.ServiceOrderStorage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.OrderStatus
import com.teldedex.app.model.ProviderBalance
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.model.ServiceOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun submitWorkOtp(
    order: ServiceOrder,
    purpose: String,
    otp: String,
    consumerProfile: MutableState<ConsumerProfile>
): ServiceOrder {
    // Without an order from the backend, the local copy is updated instead.
    return BackendApi.verifyOrderWorkOtp(order.id, purpose, otp, consumerProfile.value.backendToken)
        ?: if (purpose == "start_work") {
        order.copy(
            workStartedAt = System.currentTimeMillis().toString()
        )
    } else {
        order.copy(
            workFinishedAt = System.currentTimeMillis().toString(),
            status = OrderStatus.PROVIDER_DONE
        )
    }
}

/**
 * Submits the OTP for the given purpose. On success it swaps the returned order into
 * providerOrders by id, refreshes order lists and balance, then reports. On failure it only sets
 * locationMessage and reports the error.
 */
internal suspend fun verifyWorkOtp(
    order: ServiceOrder,
    purpose: String,
    otp: String,
    consumerProfile: MutableState<ConsumerProfile>,
    onResult: (Result<ServiceOrder>) -> Unit,
    providerOrders: MutableState<List<ServiceOrder>>,
    scope: CoroutineScope,
    serviceOrderStorage: ServiceOrderStorage,
    orders: MutableState<List<ServiceOrder>>,
    providerForms: MutableState<List<ProviderProfileForm>>,
    pendingApprovalOrder: MutableState<ServiceOrder?>,
    providerProfileStorage: ProviderProfileStorage,
    providerOwnerKey: String,
    providerBalance: MutableState<ProviderBalance?>,
    providerBalanceMessage: MutableState<String>,
    locationMessage: MutableState<String>,
) {
    val result = runCatching {
        // The network call runs on the IO dispatcher. The state writes below run back on the
        // caller's dispatcher once withContext returns.
        withContext(Dispatchers.IO) {
            submitWorkOtp(order, purpose, otp, consumerProfile)
        }
    }
    // Entries whose id does not match are left as they are. If no entry matches, the list is
    // unchanged.
    result.onSuccess { updated ->
        providerOrders.value = providerOrders.value.map { item ->
            if (item.id == updated.id) updated else item
        }
        refreshConsumerOrders(scope, consumerProfile, serviceOrderStorage, orders)
        refreshProviderOrders(scope, consumerProfile, serviceOrderStorage, providerForms, orders, providerOrders, pendingApprovalOrder, providerProfileStorage, providerOwnerKey, providerBalance, providerBalanceMessage)
        refreshProviderBalance(scope, consumerProfile, providerBalance, providerBalanceMessage)
        onResult(Result.success(updated))
    }.onFailure { error ->
        locationMessage.value = error.message ?: "Verifikasi OTP kerja gagal."
        onResult(Result.failure(error))
    }
}
