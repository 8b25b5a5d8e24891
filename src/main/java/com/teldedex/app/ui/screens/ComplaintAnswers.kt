package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.teldedex.app.model.ChatMessage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.ui.theme.DarkText
import com.teldedex.app.ui.theme.LocalGreen

// The statuses of a complaint that still waits for an answer.
private val OPEN_COMPLAINT_STATUSES = setOf("pending", "evidence_submitted")

/**
 * The answers to an open complaint the other side filed, under its chat message. The provider
 * accepts or rejects it and answers a no-show report with the arrival evidence (the location it
 * sent in the chat); the consumer rejects it or approves it, with the refund account (the profile's,
 * to edit) unless it asks for a new schedule. onAnswer gets the complaint id, the answer and the
 * refund account.
 */
@Composable
internal fun ComplaintAnswers(
    message: ChatMessage,
    providerSide: Boolean,
    profile: ConsumerProfile,
    onAnswer: (String, String, List<String>?) -> Unit
) {
    if (message.messageType != "complaint" || message.complaintStatus !in OPEN_COMPLAINT_STATUSES || message.senderUserId == profile.userId) return
    val id = message.complaintId
    val showRefundAccount = remember { mutableStateOf(false) }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        if (providerSide) {
            OrderAction("Terima") { onAnswer(id, "approve", null) }
        } else {
            OrderAction("Setujui") { if ("reschedule" in message.complaintType) onAnswer(id, "approve", null) else showRefundAccount.value = true }
        }
        OrderAction("Tolak") { onAnswer(id, "reject", null) }
    }
    if (providerSide && message.complaintType == "provider_no_show" && message.complaintStatus == "pending") {
        OrderAction("Kirim Bukti Kehadiran") { onAnswer(id, "arrival_evidence", null) }
    }
    if (showRefundAccount.value) {
        val (bank, holder, number) = remember {
            listOf(profile.bankName, profile.bankAccountHolderName, profile.bankAccountNumber).map { mutableStateOf(it) }
        }
        ChatDialog({ showRefundAccount.value = false }) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Rekening pengembalian dana", color = DarkText, fontWeight = FontWeight.Bold)
                ComplaintField("Nama bank", bank)
                ComplaintField("Nama pemilik rekening", holder)
                ComplaintField("Nomor rekening", number, KeyboardType.Number)
                Button(
                    {
                        showRefundAccount.value = false
                        onAnswer(id, "approve", listOf(bank.value, holder.value, number.value))
                    },
                    Modifier.fillMaxWidth(),
                    enabled = listOf(bank, holder, number).all { it.value.isNotBlank() },
                    colors = ButtonDefaults.buttonColors(containerColor = LocalGreen)
                ) { Text("Setujui Pengajuan") }
            }
        }
    }
}
