package com.teldedex.app.ui.screens

import com.teldedex.app.model.ConsumerProfile

/**
 * Phone registration outcome: phone verified only, or existing profile logged in.
 */
internal sealed interface PhoneRegisterResult {
    data class PhoneVerified(val phone: String) : PhoneRegisterResult
    data class LoggedIn(val profile: ConsumerProfile) : PhoneRegisterResult
}
