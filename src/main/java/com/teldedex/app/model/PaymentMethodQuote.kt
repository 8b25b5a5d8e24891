/*
 * Pairs one payment method with its gateway fee, total and fee note.
 */
package com.teldedex.app.model

data class PaymentMethodQuote(
    val method: PaymentMethod,
    val label: String,
    val gatewayFee: Long,
    val totalAmount: Long,
    val feeNote: String
)
