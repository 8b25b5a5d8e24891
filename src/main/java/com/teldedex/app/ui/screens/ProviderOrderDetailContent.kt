/*
 * Shows a provider one order and runs the work-OTP flow for it, keeping the photo list, OTP
 * purpose, typed code, loading flag and status message in remembered state. Picked images are
 * turned into data URLs off the main thread and uploaded, and each returned string is added to the
 * local photo list. A successful send sets the purpose, which opens the dialog.
 * WorkOtpDialogContent gets the same MutableState objects and writes to them directly. So a
 * successful verify closes the dialog, sets the message and passes the returned order to
 * onUpdateOrder.
 */
package com.teldedex.app.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.teldedex.app.model.OrderStatus
import com.teldedex.app.model.ServiceOrder
import com.teldedex.app.ui.theme.darkText
import com.teldedex.app.ui.theme.localGreen
import com.teldedex.app.ui.theme.mutedText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The provider's view of one order: its card with the actions and the details; once accepted, the
 * start-work OTP, then up to three completion photos and the finish-work OTP, each OTP asked for
 * and then typed into a dialog.
 */
@Composable
internal fun ProviderOrderDetail(
    order: ServiceOrder,
    onUpdateOrder: (ServiceOrder) -> Unit,
    onSendWorkOtp: (ServiceOrder, String, (Result<String>) -> Unit) -> Unit,
    onVerifyWorkOtp: (ServiceOrder, String, String, (Result<ServiceOrder>) -> Unit) -> Unit,
    onUploadCompletionPhoto: (ServiceOrder, String, Int, (Result<String>) -> Unit) -> Unit,
    onOpenChat: (ServiceOrder) -> Unit,
    onReportIssue: (ServiceOrder) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on order.id, so the list resets when a different order is shown but keeps local
    // uploads while the same order recomposes, even if the order's own list changes.
    val providerPhotoUris = remember(order.id) { mutableStateOf(order.providerCompletionPhotoUris) }
    // Null hides the dialog; "start_work" or "finish_work" picks the dialog title and the purpose
    // that is verified.
    val otpPurpose = remember { mutableStateOf<String?>(null) }
    val otpValue = remember { mutableStateOf("") }
    val isWorkActionLoading = remember { mutableStateOf(false) }
    val workMessage = remember { mutableStateOf("") }
    // A null uri means the picker was closed without a choice, and nothing happens.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            // If no data URL comes back, the upload is skipped with no message.
            val dataUrl = withContext(Dispatchers.IO) { context.imageDataUrl(uri) } ?: return@launch
            // The index is the current photo count, so with two photos already saved the next
            // upload gets index 2; only a success adds the returned string to the list.
            onUploadCompletionPhoto(order, dataUrl, providerPhotoUris.value.size) { result ->
                result.onSuccess { providerPhotoUris.value += it }
            }
        }
    }
    // The finish-work OTP goes out with the photos, which are saved on the order first.
    val sendOtp = { purpose: String ->
        isWorkActionLoading.value = true
        val withPhotos = order.copy(
            providerCompletionPhotoUri = providerPhotoUris.value.firstOrNull(),
            providerCompletionPhotoUris = providerPhotoUris.value
        )
        onSendWorkOtp(withPhotos, purpose) { result ->
            isWorkActionLoading.value = false
            // On failure only the loading flag is cleared, so no dialog opens and the message
            // stays as it was.
            result.onSuccess {
                otpValue.value = ""
                otpPurpose.value = purpose
                workMessage.value = it
            }
        }
    }
    // Work actions appear only in BOOKING_SUCCESS; a blank workStartedAt means work has not
    // started yet.
    val working = order.status == OrderStatus.BOOKING_SUCCESS
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OrderCard(order, OrdersMode.PROVIDER, {}, onUpdateOrder, onOpenChat = onOpenChat, onReportIssue = onReportIssue)
        OrderDetailInfo(order, OrdersMode.PROVIDER)
        if (working && order.workStartedAt.isBlank()) {
            WorkButton("Kirim OTP Mulai Kerja", !isWorkActionLoading.value) { sendOtp("start_work") }
        }
        // Saved photos stay visible outside the working state as well, so the row also shows for
        // orders that are no longer being worked on.
        if (providerPhotoUris.value.isNotEmpty() || (working && order.workStartedAt.isNotBlank())) {
            OrderPhotoRow("Foto Hasil Pekerjaan (${providerPhotoUris.value.size}/3)", providerPhotoUris.value)
        }
        // Once work has started, adding photos stops at three and the finish OTP needs at least
        // one photo.
        if (working && order.workStartedAt.isNotBlank()) {
            OutlinedButton(
                { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                Modifier.fillMaxWidth(),
                enabled = providerPhotoUris.value.size < 3
            ) { Text("Tambah Foto Hasil") }
            WorkButton("Kirim OTP Selesai Kerja", providerPhotoUris.value.isNotEmpty() && !isWorkActionLoading.value) {
                sendOtp("finish_work")
            }
        }
        // One message slot holds the send reply, the verify success text or the verify error, and
        // all of them are shown in green.
        if (workMessage.value.isNotBlank()) Text(workMessage.value, color = localGreen)
    }
    if (otpPurpose.value != null) {
        // Dismissing only clears the purpose; the typed code is kept until the next successful
        // send clears it.
        Dialog({ otpPurpose.value = null }) {
            Surface(shape = RoundedCornerShape(12.dp)) {
                // A new instance is built on each recomposition and invoked at once, so it always
                // holds the current order.
                WorkOtpDialogContent(
                    onVerifyWorkOtp, order, providerPhotoUris, onUpdateOrder, otpPurpose, otpValue, isWorkActionLoading, workMessage
                )()
            }
        }
    }
}

@Composable
private fun WorkButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth(), enabled, colors = ButtonDefaults.buttonColors(containerColor = localGreen)) { Text(text) }
}

/**
 * Holds the parent's own MutableState objects rather than copies, so every write here updates
 * ProviderOrderDetail.
 */
internal class WorkOtpDialogContent(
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
            // The dialog is shown only while the purpose is set; any value other than "start_work"
            // gets the finish title.
            val purpose = otpPurpose.value.orEmpty()
            val title = if (purpose == "start_work") "OTP Mulai Kerja" else "OTP Selesai Kerja"

            Text(
                text = title,
                fontWeight = FontWeight.Bold,
                color = darkText,
            )
            Text(
                text = "Masukkan kode OTP 6 digit yang dikirim ke WhatsApp pengguna.",
                color = mutedText,
                style = MaterialTheme.typography.bodySmall,
            )

            OutlinedTextField(
                value = otpValue.value,
                // Keep digits only, at most six.
                onValueChange = { input -> otpValue.value = input.filter(Character::isDigit).take(6) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Kode OTP") },
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
            )

            val isLoading = isWorkActionLoading.value
            // Like sendOtp, the local photo list is attached to the order before verifying. The
            // button is enabled only at exactly six digits, which the input filter also caps.
            Button(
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
                        // On failure the purpose and code are left alone, so the dialog stays open
                        // with the code still filled in and the error or "Kode OTP salah." shown
                        // below the card.
                        result
                            .onSuccess {
                                otpPurpose.value = null
                                otpValue.value = ""
                                workMessage.value = if (purpose == "start_work") {
                                    "Mulai kerja berhasil tercatat."
                                } else {
                                    "Selesai kerja berhasil tercatat."
                                }
                                // The returned order takes the local photo list, unless that list
                                // is empty, in which case the order's own list is kept.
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
                colors = ButtonDefaults.buttonColors(
                    containerColor = localGreen,
                ),
                shape = RoundedCornerShape(8.dp),
            ) {
                Text("Verifikasi OTP")
            }
        }
    }
}
