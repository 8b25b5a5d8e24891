/*
 * Saves a new order by running createOrderWithInvoice on the IO dispatcher. On success, it
 * refreshes the consumer and provider order state and passes the saved order to onResult. On
 * failure, it writes the error message, or a fixed fallback text, into locationMessage and then
 * reports the failure. The MutableState parameters are the shared UI state that the refresh
 * helpers receive.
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

suspend fun saveServiceOrder(
    order: ServiceOrder,
    consumerProfile: MutableState<ConsumerProfile>,
    onResult: (Result<ServiceOrder>) -> Unit,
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
    // runCatching captures any exception from the network calls, so nothing is thrown to the
    // caller, who learns the outcome only through onResult.
    runCatching {
        // Only the network work moves to IO. The success and failure blocks resume in the caller's
        // context, where the UI state is written.
        withContext(Dispatchers.IO) {
            createOrderWithInvoice(order, consumerProfile)
        }
    }.onSuccess { savedOrder ->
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
        // onResult is called only after both refresh calls have returned.
        onResult(Result.success(savedOrder))
    }.onFailure { error ->
        locationMessage.value = error.message ?: "Pesanan gagal tersimpan ke database."
        // The failure is reported after locationMessage has already been set.
        onResult(Result.failure(error))
    }
}
