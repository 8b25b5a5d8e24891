/*
 * Immutable Long balance figures for a provider and its referrals; every field defaults to zero
 * except minWithdrawAmount, which defaults to 100000.
 */
package com.teldedex.app.model

data class ProviderBalance(
    val availableBalance: Long = 0,
    val heldBalance: Long = 0,
    val serviceIncome: Long = 0,
    val referralAvailableBalance: Long = 0,
    val referralHeldBalance: Long = 0,
    val sponsorCommission: Long = 0,
    val consumerReferralCommission: Long = 0,
    val pendingWithdrawal: Long = 0,
    val minWithdrawAmount: Long = 100000
)
