/*
 * Describes one referred user with their level, parent name, revenue and commission.
 */
package com.teldedex.app.model

data class AffiliateDownline(
    val userId: String,
    val name: String,
    val email: String,
    val photoUri: String?,
    val level: Int,
    val parentName: String,
    val grossRevenue: Long,
    val commissionFromUser: Long,
)
