/*
 * Holds a provider's registration, payment and bank-verification state as plain values, and every
 * field defaults to empty, zero or false.
 */
package com.teldedex.app.data

data class ProviderRegistrationInfo(
    val status: String = "",
    val verificationStatus: String = "",
    val paymentMethod: String = "",
    val baseAmount: Long = 0,
    val totalAmount: Long = 0,
    val paidAt: String = "",
    val verifiedAt: String = "",
    val bankName: String = "",
    val bankAccountNumber: String = "",
    val bankAccountHolderName: String = "",
    val bankVerified: Boolean = false
)
