/*
 * Refreshes the provider side in one coroutine, running both fetches with the current token on
 * Dispatchers.IO. On success the forms are shown and saved under providerOwnerKey, and the
 * incoming orders replace providerOrders. The consumer order list is then merged with those
 * incoming orders and saved. The balance refresh starts afterwards, whether or not this load
 * succeeded.
 */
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun MutableState<ConsumerProfile>.refreshProviderOrders(): Pair<List<ProviderProfileForm>, List<ServiceOrder>> {
    val freshProviderForms = BackendApi.fetchMyProviderProfiles(value.backendToken)
    // Forms are fetched first, then orders; if either call throws, no pair is returned and the
    // caller's onSuccess never runs, so forms are never applied alone.
    val remoteOrders = BackendApi.fetchProviderOrders(value.backendToken)
    return freshProviderForms to remoteOrders
}

/**
 * Reloads the provider's services and incoming orders, then the balance. The first order waiting
 * for the provider's approval becomes pendingApprovalOrder; a consumer order that also comes back
 * here takes the provider's fresher copy.
 */
fun refreshProviderOrders(
    scope: CoroutineScope,
    consumerProfile: MutableState<ConsumerProfile>,
    serviceOrderStorage: ServiceOrderStorage,
    providerForms: MutableState<List<ProviderProfileForm>>,
    orders: MutableState<List<ServiceOrder>>,
    providerOrders: MutableState<List<ServiceOrder>>,
    pendingApprovalOrder: MutableState<ServiceOrder?>,
    providerProfileStorage: ProviderProfileStorage,
    providerOwnerKey: String,
    providerBalance: MutableState<ProviderBalance?>,
    providerBalanceMessage: MutableState<String>
) {
    if (consumerProfile.value.backendToken.isBlank()) return
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { consumerProfile.refreshProviderOrders() } }
            .onSuccess { (forms, remoteOrders) ->
                providerForms.value = forms
                providerProfileStorage.saveAll(providerOwnerKey, forms)
                providerOrders.value = remoteOrders
                // This is null when no incoming order is waiting for approval, which clears any
                // earlier pending order.
                pendingApprovalOrder.value = remoteOrders.firstOrNull { it.status == OrderStatus.WAITING_APPROVAL }
                // Example: local [A, B] with remote [B', C] gives [A, B']. C is not added, because
                // only ids already in orders are replaced.
                orders.value = orders.value.map { order -> remoteOrders.firstOrNull { it.id == order.id } ?: order }
                serviceOrderStorage.save(orders.value)
            }
        refreshProviderBalance(scope, consumerProfile, providerBalance, providerBalanceMessage)
    }
}
