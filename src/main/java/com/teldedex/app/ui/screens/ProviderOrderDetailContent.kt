package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.teldedex.app.model.ServiceOrder
import com.teldedex.app.ui.theme.darkText
import com.teldedex.app.ui.theme.localGreen
import com.teldedex.app.ui.theme.mutedText

import kotlin.Result

internal class ProviderOrderDetailContent(
    private val onVerifyOrderWorkOtp: (ServiceOrder, String, String, (Result<ServiceOrder>) -> Unit) -> Unit,
    private val order: ServiceOrder,
    private val providerPhotoUris: MutableState<List<String>>,
    private val onUpdateOrder: (ServiceOrder) -> Unit,
    private val otpPurpose: MutableState<String?>,
    private val otpValue: MutableState<String>,
    private val isWorkActionLoading: MutableState<Boolean>,
    private val workMessage: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // A null purpose becomes empty, so anything other than "start_work" is shown and
            // reported as the finish-work OTP.
            val purpose = otpPurpose.value.orEmpty()
            val title = if (purpose == "start_work") "OTP Mulai Kerja" else "OTP Selesai Kerja"

            Text(
                text = title,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                color = darkText,
            )
            Text(
                text = "Masukkan kode OTP 6 digit yang dikirim ke WhatsApp pengguna.",
                color = mutedText,
                style = MaterialTheme.typography.bodySmall,
            )

            androidx.compose.material3.OutlinedTextField(
                value = otpValue.value,
                // Keep digits only, at most six.
                onValueChange = { input -> otpValue.value = input.filter(Character::isDigit).take(6) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Kode OTP") },
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
            )

            // Read once per composition. It disables the button while a verification is pending,
            // so a second tap cannot send the same OTP twice.
            val isLoading = isWorkActionLoading.value
            androidx.compose.material3.Button(
                onClick = {
                    isWorkActionLoading.value = true
                    onVerifyOrderWorkOtp(
                        order.copy(
                            providerCompletionPhotoUri = providerPhotoUris.value.firstOrNull(),
                            providerCompletionPhotoUris = providerPhotoUris.value,
                        ),
                        purpose,
                        otpValue.value,
                    ) { result ->
                        isWorkActionLoading.value = false
                        // The callback clears the loading flag before either branch, so the button
                        // becomes usable again after success or failure.
                        result
                            .onSuccess {
                                // Resets the OTP state so the next entry starts empty.
                                otpPurpose.value = null
                                otpValue.value = ""
                                // Uses the purpose captured at click time, which stays correct
                                // even though otpPurpose was just cleared.
                                workMessage.value = if (purpose == "start_work") {
                                    "Mulai kerja berhasil tercatat."
                                } else {
                                    "Selesai kerja berhasil tercatat."
                                }
                                // Keeps the local photo list unless it is empty, in which case the
                                // returned order's list is kept.
                                onUpdateOrder(
                                    it.copy(
                                        providerCompletionPhotoUris = providerPhotoUris.value.ifEmpty { it.providerCompletionPhotoUris },
                                    ),
                                )
                            }
                            .onFailure { workMessage.value = it.message ?: "Kode OTP salah." }
                    }
                },
                enabled = otpValue.value.length == 6 && !isLoading,
                modifier = Modifier.fillMaxWidth(),
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                    containerColor = localGreen,
                ),
                shape = RoundedCornerShape(8.dp),
            ) {
                Text("Verifikasi OTP")
            }
        }
    }
}
