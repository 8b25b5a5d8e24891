/*
 * Carries an id, a name and a referral code, all required, with no defaults.
 */
package com.teldedex.app.data

data class PartnerSponsorLookup(
    val id: String,
    val name: String,
    val referralCode: String
)
