/*
 * Creates an order on the backend, then requests a payment invoice for the id the backend
 * returned, and merges the invoice's payment fields into the created order. Both calls use the
 * consumer profile's current backend token.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ServiceOrder

suspend fun createOrderWithInvoice(
    draftOrder: ServiceOrder,
    consumerProfile: MutableState<ConsumerProfile>
): ServiceOrder {
    val createdOrder = BackendApi.createOrder(
        order = draftOrder,
        token = consumerProfile.value.backendToken
    )
    // This runs only after createOrder returns, and any exception from either call propagates to
    // the caller.
    val invoice = BackendApi.createPaymentInvoice(
        orderId = createdOrder.id,
        token = consumerProfile.value.backendToken
    )

    // If the invoice's orderId is blank, the id assigned at creation is kept.
    return createdOrder.copy(
        id = invoice.orderId.ifBlank { createdOrder.id },
        paymentStatus = invoice.paymentStatus,
        paymentGatewayFee = invoice.gatewayFee,
        paymentTotalAmount = invoice.totalAmount,
        xenditInvoiceUrl = invoice.invoiceUrl
    )
}
