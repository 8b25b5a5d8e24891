package com.teldedex.app.ui.screens

/**
 * Registration steps in order: phone entry first, then OTP.
 */
internal enum class PhoneRegisterStep { Phone, Otp }
