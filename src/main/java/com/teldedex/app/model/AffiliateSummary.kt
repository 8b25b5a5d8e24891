/*
 * Bundles referral code, link, commission total and downlines; defaults are empty, with limits of
 * five.
 */
package com.teldedex.app.model

data class AffiliateSummary(
    val referralCode: String = "",
    val referralLink: String = "",
    val totalCommission: Long = 0L,
    val directCount: Int = 0,
    val maxDirect: Int = 5,
    val maxDepth: Int = 5,
    val downlines: List<AffiliateDownline> = emptyList(),
)
