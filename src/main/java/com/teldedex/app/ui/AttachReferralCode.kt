/*
 * Sends a referral code to the backend with the profile's token and ignores whether the call
 * succeeds or fails.
 */
package com.teldedex.app.ui

import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile

suspend fun attachReferralCode(
    profile: ConsumerProfile,
    code: String
) {
    runCatching {
        BackendApi.attachReferral(profile.backendToken, code)
    }
}
