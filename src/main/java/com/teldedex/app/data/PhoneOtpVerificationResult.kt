package com.teldedex.app.data

import com.teldedex.app.model.ConsumerProfile

/**
 * What a phone OTP verification gives: an existing account logged in, or only a verified number
 * that still has to be registered.
 */
sealed class PhoneOtpVerificationResult {
    data class LoggedIn(val profile: ConsumerProfile) : PhoneOtpVerificationResult()
    data class PhoneVerified(val phone: String) : PhoneOtpVerificationResult()
}
