/*
 * Carries an id, a name and a referral code as one immutable value.
 */
package com.teldedex.app.data

data class ConsumerReferralLookup(
    val id: String,
    val name: String,
    val referralCode: String
)
