/*
 * Checks an order complaint, reschedule or cancellation form whose fields are all MutableStates
 * owned by the caller. On each press the checks run in a fixed order and the first one that fails
 * writes its message to feedback. When every check passes, feedback becomes null and
 * showConfirmation is raised. The button is disabled while submitting is true, and its label comes
 * from substring matches on the type string.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.teldedex.app.ui.theme.localGreen

@Composable
internal fun LazyItemScope.OrderComplaintSubmitItem(
    type: MutableState<String>,
    providerInitiated: Boolean,
    submitting: MutableState<Boolean>,
    requestedDate: MutableState<String>,
    requestedTime: MutableState<String>,
    reasonText: MutableState<String>,
    reasonCode: MutableState<String>,
    bankName: MutableState<String>,
    holderName: MutableState<String>,
    accountNumber: MutableState<String>,
    accountConfirmation: MutableState<String>,
    feedback: MutableState<String?>,
    showConfirmation: MutableState<Boolean>,
) {
    // Only the type holder and the providerInitiated flag are keys. Every field is read through
    // .value when the button is clicked, so the handler always sees the current input.
    val onClick = remember(
        type,
        providerInitiated,
    ) {
        {
            // Validate the form; the confirmation is only shown when nothing is missing.
            feedback.value = when {
                (type.value == "reschedule" || type.value == "provider_reschedule") && (requestedDate.value.isBlank() || requestedTime.value.isBlank()) ->
                    "Tanggal dan jam baru wajib diisi."

                // Any provider-initiated request needs a reason text, whatever its type.
                providerInitiated && reasonText.value.isBlank() ->
                    "Alasan atau keterangan wajib diisi."

                // A user cancellation must name a reason code.
                type.value == "user_cancellation" && reasonCode.value.isBlank() ->
                    "Pilih alasan pembatalan."

                // If the code is "other", free text is also required. For example, reasonCode
                // "other" with blank reasonText stops here, before the bank checks are reached.
                type.value == "user_cancellation" && reasonCode.value == "other" && reasonText.value.isBlank() ->
                    "Alasan lainnya wajib ditulis."

                // Only the exact type "reschedule" skips the bank details. A user cancellation
                // with a blank bank name, for instance, fails here.
                !providerInitiated && type.value != "reschedule" &&
                    (
                        bankName.value.isBlank() ||
                            holderName.value.isBlank() ||
                            accountNumber.value.isBlank()
                        )
                -> "Data rekening wajib diisi lengkap."

                // The strings are compared exactly, so "123 " and "123" count as a mismatch.
                !providerInitiated && type.value != "reschedule" &&
                    accountNumber.value != accountConfirmation.value
                -> "Konfirmasi nomor rekening tidak sama."

                else -> null
            }
            // This line only ever sets showConfirmation to true. Closing the confirmation is left
            // to whoever reads that state.
            if (feedback.value == null) showConfirmation.value = true
        }
    }
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = !submitting.value,
        colors = ButtonDefaults.buttonColors(
            containerColor = localGreen,
        ),
        content = { OrderComplaintSubmitLabel(type = type) },
    )
}

// A reschedule is asked for, a cancellation requested, and any other issue reported.
@Composable
private fun OrderComplaintSubmitLabel(type: MutableState<String>) {
    // "reschedule" is tested first, so "provider_reschedule" gets the reschedule label and
    // "user_cancellation" gets the cancellation label.
    Text(
        when {
            "reschedule" in type.value -> "Ajukan Jadwal Ulang"
            "cancellation" in type.value -> "Ajukan Pembatalan"
            else -> "Kirim Laporan"
        }
    )
}
