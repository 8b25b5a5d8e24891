package com.teldedex.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.PaymentInvoice
import com.teldedex.app.data.ServiceOrderStorage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ServiceOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.openPaymentInvoice(
    order: ServiceOrder,
    consumerProfile: MutableState<ConsumerProfile>,
    context: Context,
    scope: CoroutineScope,
    storage: ServiceOrderStorage,
    orders: MutableState<List<ServiceOrder>>,
    locationMessage: MutableState<String>
) {
    runCatching {
        withContext(Dispatchers.IO) {
            BackendApi.createPaymentInvoice(order.id, consumerProfile.value.backendToken)
        }
    }.onSuccess { invoice: PaymentInvoice ->
        refreshConsumerOrders(scope, consumerProfile, storage, orders)
        if (invoice.invoiceUrl.isNotBlank()) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(invoice.invoiceUrl)))
        }
    }.onFailure { error ->
        locationMessage.value = error.message ?: "Pembayaran gagal dibuka."
    }
}
