/*
 * Immutable record of one referral transaction: its amount, status and optional commission rate,
 * plus order, consumer, service and provider details that default to empty or zero.
 */
package com.teldedex.app.model

data class ReferralTransaction(
    val id: String,
    val sourceType: String,
    val status: String,
    val amount: Long,
    val commissionRate: Double? = null,
    val note: String,
    val createdAt: String,
    val orderId: String = "",
    val orderNumber: String = "",
    val consumerName: String = "",
    val serviceName: String = "",
    val providerName: String = "",
    val transactionValue: Long = 0L,
    val transactionDate: String = "",
    val isProviderActivation: Boolean = false,
)
