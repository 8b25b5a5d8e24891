package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.ServiceOrderStorage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ServiceOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Local state changes only after the backend accepts the cancellation. On failure, both lists keep
 * the order.
 */
internal class CancelOrderLambda(
    private val order: ServiceOrder,
    private val consumerProfile: MutableState<ConsumerProfile>,
    private val serviceOrderStorage: ServiceOrderStorage,
    private val orders: MutableState<List<ServiceOrder>>,
    private val orderId: String,
    private val providerOrders: MutableState<List<ServiceOrder>>,
    private val locationMessage: MutableState<String>
) {
    suspend operator fun invoke() {
        runCatching {
            withContext(Dispatchers.IO) {
                BackendApi.cancelOrder(
                    order,
                    consumerProfile.value.backendToken,
                    "Dibatalkan pelanggan sebelum bukti tugas masuk."
                )
            }
        }.onSuccess {
            orders.value = orders.value.filterNot { it.id == orderId }
            providerOrders.value = providerOrders.value.filterNot { it.id == orderId }
            // Only the consumer order list is persisted. The removal from providerOrders stays in
            // memory.
            serviceOrderStorage.save(orders.value)
            locationMessage.value = "Pesanan berhasil dibatalkan."
        }.onFailure {
            // Shows the exception's own message, or the fixed text when it has none.
            locationMessage.value = it.message ?: "Pesanan gagal dibatalkan."
        }
    }
}
