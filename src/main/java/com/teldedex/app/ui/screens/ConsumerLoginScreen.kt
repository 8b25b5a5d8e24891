/*
 * Runs a phone-number login as a Compose screen that keeps its step, inputs, error and loading
 * flag in remembered state. One button serves both steps: in the Phone step it asks the backend to
 * send a code and moves to the Otp step, and in the Otp step it verifies the code and registers
 * the number when needed. Backend calls run on the IO dispatcher inside runCatching, so any thrown
 * exception becomes an on-screen message. The private step enum and result interface carry the
 * outcome of the background work back to the state updates in the launching scope.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.PhoneOtpVerificationResult
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.ui.theme.localGreen
import com.teldedex.app.ui.theme.mutedText
import com.teldedex.app.ui.theme.softBackground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Two-step consumer login: first request an OTP for a phone number, then verify the 6-digit code.
 * Only a LoggedIn result reaches onLogin; a verified number with no account is registered first.
 */
@Composable
fun ConsumerLoginScreen(
    padding: PaddingValues,
    initialProfile: ConsumerProfile,
    onBack: () -> Unit,
    onLogin: (ConsumerProfile) -> Unit
) {
    // Coroutines launched here are tied to this composition and are cancelled when the screen
    // leaves it.
    val scope = rememberCoroutineScope()
    // Only a successful OtpSent result changes the step, and only to Otp; nothing sets it back to
    // Phone.
    var step by remember { mutableStateOf(PhoneRegisterStep.Phone) }
    // Remembered without a key, so a later different initialProfile does not reset what the user
    // typed.
    var phone by remember { mutableStateOf(initialProfile.phone) }
    // Stays empty until the backend answers the OTP request; blank means the typed phone is used
    // instead.
    var verifiedPhone by remember { mutableStateOf("") }
    var otp by remember { mutableStateOf("") }
    // Null hides the error text; each button press clears it before new work starts.
    var error by remember { mutableStateOf<String?>(null) }
    // Set true before the coroutine starts and false after it finishes, which disables the button
    // and swaps its label meanwhile.
    var isLoading by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(softBackground)
            .padding(padding)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Kembali")
            }
            Column {
                Text("Masuk Konsumen", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text(
                    text = when (step) {
                        PhoneRegisterStep.Phone -> "Masukkan nomor HP Indonesia yang aktif."
                        PhoneRegisterStep.Otp -> "Masukkan kode OTP 6 digit yang dikirim ke WhatsApp."
                    },
                    color = mutedText
                )
            }
        }

        // Only one input shows at a time, so the phone field cannot be edited once the code has
        // been sent.
        when (step) {
            PhoneRegisterStep.Phone -> {
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nomor HP") },
                    placeholder = { Text("08xxxxxxxxxx") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp)
                )
                Text(
                    "Nomor harus format Indonesia, misalnya 08... atau +62...",
                    color = mutedText
                )
            }

            PhoneRegisterStep.Otp -> {
                // The input filter keeps digits and truncates to six: pasting "12 34-5678" leaves
                // "123456".
                OutlinedTextField(
                    value = otp,
                    onValueChange = { otp = it.filter(Char::isDigit).take(6) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Kode OTP") },
                    placeholder = { Text("000000") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp)
                )
                Text(
                    "Kode berlaku 5 menit dan hanya dapat digunakan satu kali.",
                    color = mutedText
                )
            }
        }

        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold)
        }

        // In the Phone step the button is enabled whenever nothing is loading, even with an empty
        // phone field. In the Otp step "12345" keeps it disabled and "123456" enables it.
        val canSubmit = !isLoading && (step != PhoneRegisterStep.Otp || otp.length == 6)
        Button(
            onClick = {
                error = null
                isLoading = true
                scope.launch {
                    // Wraps every backend call, including registration after a successful
                    // verification, so a failure at any point reaches onFailure.
                    val result = runCatching {
                        withContext(Dispatchers.IO) {
                            // Reads the step current when the coroutine runs. The button is
                            // disabled while loading, so the step cannot change during the call.
                            when (step) {
                                // The string passed into OtpSent is the number returned by
                                // requestConsumerPhoneOtp, not the field text.
                                PhoneRegisterStep.Phone -> PhoneRegisterResult.OtpSent(
                                    BackendApi.requestConsumerPhoneOtp(phone)
                                )

                                PhoneRegisterStep.Otp -> {
                                    // Use the typed number when no verified number is known yet
                                    when (val verification = BackendApi.verifyConsumerPhoneOtp(verifiedPhone.ifBlank { phone }, otp)) {
                                        // A number with no account yet: register it with the same
                                        // OTP, which logs the new account in.
                                        is PhoneOtpVerificationResult.PhoneVerified -> PhoneRegisterResult.LoggedIn(
                                            BackendApi.registerWithPhone(verification.phone, otp, initialProfile.name, initialProfile.email, initialProfile.photoUri)
                                        )

                                        is PhoneOtpVerificationResult.LoggedIn ->
                                            PhoneRegisterResult.LoggedIn(verification.profile)
                                    }
                                }
                            }
                        }
                    }
                    // Runs after withContext returns, back in the launching scope, so the state
                    // writes below happen there and not on IO.
                    result
                        .onSuccess { phoneRegisterResult ->
                            when (phoneRegisterResult) {
                                is PhoneRegisterResult.OtpSent -> {
                                    // Later OTP checks use the number the backend returned, not
                                    // the raw field text.
                                    verifiedPhone = phoneRegisterResult.phone
                                    // Recomposition then shows the OTP field; otp starts empty on
                                    // the first switch.
                                    step = PhoneRegisterStep.Otp
                                }
                                is PhoneRegisterResult.LoggedIn -> onLogin(phoneRegisterResult.profile)
                            }
                        }
                        .onFailure {
                            // Falls back to a fixed message when the exception carries no message
                            // text.
                            error = it.message ?: "Proses daftar gagal."
                        }
                    // Runs after either branch; on success onLogin has already been called before
                    // the flag is cleared.
                    isLoading = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canSubmit,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = localGreen)
        ) {
            // Left without a content description because the label text next to it describes the
            // button.
            Icon(Icons.Default.PhoneAndroid, contentDescription = null)
            Text(
                when {
                    // The loading label takes precedence over both step labels.
                    isLoading -> "Memproses..."
                    step == PhoneRegisterStep.Phone -> "Masuk Dengan Nomor HP"
                    else -> "Verifikasi OTP"
                },
                Modifier.padding(start = 8.dp)
            )
        }
    }
}

/**
 * Steps advance in declaration order, Phone first, then Otp.
 */
private enum class PhoneRegisterStep { Phone, Otp }

/**
 * Phone registration outcome: OTP sent to the phone, or a profile logged in.
 */
private sealed interface PhoneRegisterResult {
    /**
     * Holds the number returned by the backend, which later OTP checks reuse.
     */
    data class OtpSent(val phone: String) : PhoneRegisterResult
    /**
     * Reaching this result is the only case that calls onLogin.
     */
    data class LoggedIn(val profile: ConsumerProfile) : PhoneRegisterResult
}
