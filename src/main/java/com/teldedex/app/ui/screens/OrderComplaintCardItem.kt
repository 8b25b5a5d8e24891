/*
 * Shows a complaint form for an order inside a card, as an item of a lazy list. Every field lives
 * in MutableState objects owned by the caller, so the form reads and writes them directly and the
 * caller keeps the values across recompositions. The chosen issue type decides which extra fields
 * appear. While showConfirmation is true a dialog is shown; confirming packs all states into a
 * draft, marks submitting, and hands the draft to onSubmit with a callback that clears submitting
 * and sets feedback.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.teldedex.app.model.OrderComplaintDraft
import com.teldedex.app.ui.theme.darkText

// List item of the complaint screen: the complaint form inside a rounded card.
@Composable
internal fun LazyItemScope.OrderComplaintCardItem(
    providerInitiated: Boolean,
    type: MutableState<String>,
    bankName: MutableState<String>,
    holderName: MutableState<String>,
    accountNumber: MutableState<String>,
    onSubmit: (OrderComplaintDraft, (Result<String>) -> Unit) -> Unit,
    showConfirmation: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
    requestedDate: MutableState<String>,
    requestedTime: MutableState<String>,
    reasonCode: MutableState<String>,
    reasonText: MutableState<String>,
    feedback: MutableState<String?>,
) {
    // The card only frames the form with a fixed cream background and passes each state through
    // unchanged.
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF7E0))
    ) {
        OrderComplaintCardContent(
            providerInitiated = providerInitiated,
            type = type,
            bankName = bankName,
            holderName = holderName,
            accountNumber = accountNumber,
            onSubmit = onSubmit,
            showConfirmation = showConfirmation,
            submitting = submitting,
            requestedDate = requestedDate,
            requestedTime = requestedTime,
            reasonCode = reasonCode,
            reasonText = reasonText,
            feedback = feedback,
        )
    }
}

// The kinds of issue each side can report, with their labels.
private val CONSUMER_COMPLAINT_TYPES = listOf(
    "reschedule" to "Minta jadwal ulang", "user_cancellation" to "Batalkan pesanan",
    "provider_no_show" to "Penyedia tidak datang", "other" to "Kendala lain"
)
/**
 * Provider codes carry a provider_ prefix, but both lists share "other". Codes are what gets
 * stored in type; labels are only shown.
 */
private val PROVIDER_COMPLAINT_TYPES = listOf(
    "provider_reschedule" to "Ajukan jadwal ulang", "provider_cancellation" to "Batalkan pesanan",
    "consumer_no_show" to "Pelanggan tidak ada di lokasi", "other" to "Kendala lain"
)

/**
 * The complaint form: the kind of issue, the new schedule of a reschedule and, where money goes back
 * to the consumer, the refund account. Once the submit item's checks pass it asks to confirm, then
 * sends the draft; a failure is told in feedback.
 */
@Composable
private fun OrderComplaintCardContent(
    providerInitiated: Boolean,
    type: MutableState<String>,
    bankName: MutableState<String>,
    holderName: MutableState<String>,
    accountNumber: MutableState<String>,
    onSubmit: (OrderComplaintDraft, (Result<String>) -> Unit) -> Unit,
    showConfirmation: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
    requestedDate: MutableState<String>,
    requestedTime: MutableState<String>,
    reasonCode: MutableState<String>,
    reasonText: MutableState<String>,
    feedback: MutableState<String?>,
) {
    // The radio list is built from the list for the current side, so switching providerInitiated
    // changes which codes can be picked.
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Jenis kendala", color = darkText, fontWeight = FontWeight.Bold)
        (if (providerInitiated) PROVIDER_COMPLAINT_TYPES else CONSUMER_COMPLAINT_TYPES).forEach { (code, label) ->
            Row(Modifier.fillMaxWidth().selectable(type.value == code) { type.value = code }, verticalAlignment = Alignment.CenterVertically) {
                // onClick is null because the whole row is selectable, so a tap anywhere on the
                // row sets type.
                RadioButton(type.value == code, null)
                Text(label, color = darkText)
            }
        }
        // This is a substring test, so it matches both "reschedule" and "provider_reschedule". The
        // date and time are free text with no format check here.
        if ("reschedule" in type.value) {
            ComplaintField("Tanggal baru (contoh: 12 Januari 2026)", requestedDate)
            ComplaintField("Jam baru (contoh: 14.30)", requestedTime)
        }
        // The refund account appears only for consumers and only when type is not exactly
        // "reschedule". For example, "user_cancellation", "provider_no_show" and "other" all show
        // it.
        if (!providerInitiated && type.value != "reschedule") {
            Text("Rekening pengembalian dana", color = darkText, fontWeight = FontWeight.Bold)
            ComplaintField("Nama bank", bankName)
            ComplaintField("Nama pemilik rekening", holderName)
            ComplaintField("Nomor rekening", accountNumber, KeyboardType.Number)
        }
    }
    // This composable only clears showConfirmation; the dialog stays up while it is true.
    if (showConfirmation.value) {
        AlertDialog(
            onDismissRequest = { showConfirmation.value = false },
            confirmButton = {
                TextButton({
                    // Closing the dialog first stops a second tap from sending the same draft
                    // twice.
                    showConfirmation.value = false
                    submitting.value = true
                    // Every state goes into the draft, even fields hidden for the current type.
                    // reasonCode and reasonText are not edited by this form.
                    val draft = OrderComplaintDraft(
                        type.value, requestedDate.value, requestedTime.value, reasonCode.value, reasonText.value,
                        bankName.value, holderName.value, accountNumber.value, providerInitiated
                    )
                    // submitting stays true until onSubmit calls back.
                    onSubmit(draft) { result ->
                        submitting.value = false
                        // On success exceptionOrNull is null, so feedback is cleared and the
                        // returned string is ignored. On failure the exception message is used, or
                        // a fixed text if it has none.
                        feedback.value = result.exceptionOrNull()?.let { it.message ?: "Pengajuan kendala gagal dikirim." }
                    }
                }) { Text("Kirim") }
            },
            dismissButton = { TextButton({ showConfirmation.value = false }) { Text("Batal") } },
            title = { Text("Kirim pengajuan?") },
            text = { Text("Pihak lain menjawabnya lewat chat pesanan.") }
        )
    }
}

@Composable
internal fun ComplaintField(label: String, state: MutableState<String>, keyboardType: KeyboardType = KeyboardType.Text) {
    // The field is controlled: each keystroke writes state, and the shown text is read back from
    // it. keyboardType only picks the soft keyboard and does not filter what is typed.
    OutlinedTextField(
        state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType)
    )
}
