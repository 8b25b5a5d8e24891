/*
 * Pairs a sponsor status and a provider status as strings, both defaulting to empty.
 */
package com.teldedex.app.data

data class PartnerRoleStatuses(
    val sponsorStatus: String = "",
    val providerStatus: String = ""
)
