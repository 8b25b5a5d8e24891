/*
 * Holds one referred user's status, order count and last transaction time.
 */
package com.teldedex.app.model

data class ReferralUser(
    val userId: String,
    val name: String,
    val status: String,
    val orderCount: Int,
    val lastTransactionAt: String = "",
)
