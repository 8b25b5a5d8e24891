/*
 * Holds a base amount and app fee with one quote per method.
 */
package com.teldedex.app.model

data class PaymentQuote(
    val baseAmount: Long,
    val appFee: Long,
    val methods: List<PaymentMethodQuote>
)
