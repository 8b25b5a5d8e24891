/*
 * Pushes an edited order to the backend on the IO dispatcher and, once that succeeds, refreshes
 * the consumer and provider order state held in the passed MutableState objects. Unlike
 * saveServiceOrder, it takes no result callback, so callers see a failure only through
 * locationMessage, which receives the error message or a fixed fallback text.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.ProviderProfileStorage
import com.teldedex.app.data.ServiceOrderStorage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderBalance
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.model.ServiceOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateServiceOrder(
    updatedOrder: ServiceOrder,
    consumerProfile: MutableState<ConsumerProfile>,
    scope: CoroutineScope,
    storage: ServiceOrderStorage,
    orders: MutableState<List<ServiceOrder>>,
    providerForms: MutableState<List<ProviderProfileForm>>,
    providerOrders: MutableState<List<ServiceOrder>>,
    pendingApprovalOrder: MutableState<ServiceOrder?>,
    providerProfileStorage: ProviderProfileStorage,
    providerOwnerKey: String,
    providerBalance: MutableState<ProviderBalance?>,
    providerBalanceMessage: MutableState<String>,
    locationMessage: MutableState<String>
) {
    // Any exception from the update is captured here instead of being thrown to the caller.
    runCatching {
        withContext(Dispatchers.IO) {
            updateOrderOnBackend(updatedOrder, consumerProfile)
        }
    }.onSuccess {
        // The refreshes run only on success, so a failed update leaves the order lists untouched.
        refreshConsumerOrders(scope, consumerProfile, storage, orders)
        refreshProviderOrders(
            scope,
            consumerProfile,
            storage,
            providerForms,
            orders,
            providerOrders,
            pendingApprovalOrder,
            providerProfileStorage,
            providerOwnerKey,
            providerBalance,
            providerBalanceMessage
        )
    }.onFailure { error ->
        locationMessage.value = error.message ?: "Status pesanan gagal tersimpan ke database."
    }
}
