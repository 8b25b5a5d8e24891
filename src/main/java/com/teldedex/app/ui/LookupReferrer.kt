package com.teldedex.app.ui

import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.ConsumerReferralLookup
import com.teldedex.app.model.ConsumerProfile

/** Finds the account that owns a referral code, with this profile's session; blocking, errors propagate. */
fun ConsumerProfile.lookupReferrer(code: String): ConsumerReferralLookup =
    BackendApi.lookupConsumerReferralCode(backendToken, code)
