/*
 * Immutable bundle of complaint input keyed by type: requested date and time, a reason, bank
 * account details and a provider-initiated flag.
 */
package com.teldedex.app.model

data class OrderComplaintDraft(
    val type: String,
    val requestedDate: String = "",
    val requestedTime: String = "",
    val reasonCode: String = "",
    val reasonText: String = "",
    val bankName: String = "",
    val accountHolderName: String = "",
    val accountNumber: String = "",
    val initiatedByProvider: Boolean = false
)
