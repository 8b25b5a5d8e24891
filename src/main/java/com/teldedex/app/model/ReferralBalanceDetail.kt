/*
 * Groups a ProviderBalance with sponsor and bank-readiness flags, bank account fields, income and
 * withdrawal totals, and two separate transaction lists.
 */
package com.teldedex.app.model

/**
 * Every field has a default, so a no-argument instance yields a zero balance, false flags and
 * empty lists.
 */
data class ReferralBalanceDetail(
    val balance: ProviderBalance = ProviderBalance(),
    val isActiveSponsor: Boolean = false,
    val bankReady: Boolean = false,
    val bankName: String = "",
    val bankAccountNumber: String = "",
    val bankAccountHolderName: String = "",
    val totalIncome: Long = 0,
    val totalWithdrawal: Long = 0,
    val providerTotalWithdrawal: Long = 0,
    val providerTransactions: List<ReferralTransaction> = emptyList(),
    val transactions: List<ReferralTransaction> = emptyList()
)
