/*
 * Holds the money breakdown of one order as whole-number amounts, with an affiliate rate and
 * partner status.
 */
package com.teldedex.app.model

data class OrderFinance(
    val grossAmount: Long,
    val customerServiceFee: Long,
    val paymentGatewayFee: Long,
    val customerTotal: Long,
    val appFee: Long,
    val providerNet: Long,
    val affiliateTotalRate: Double,
    val affiliateTotal: Long,
    val partnerStatus: String
)
