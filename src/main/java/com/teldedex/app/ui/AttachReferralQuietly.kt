/*
 * Sends a referral code under the profile's backend token, ignoring any failure.
 */
package com.teldedex.app.ui

import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile

fun attachReferralQuietly(profile: ConsumerProfile, code: String) {
    runCatching { BackendApi.attachReferral(profile.backendToken, code) }
}
