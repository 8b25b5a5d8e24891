/*
 * Shows an editable free-text reason bound to reasonText, then a muted note chosen by the string
 * in type: a Trust Score warning for "provider_cancellation", or no-show rules with a fee estimate
 * for "consumer_no_show". Any other type shows only the text field. Reading both states during
 * composition redraws this content when either changes.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.teldedex.app.ui.theme.mutedText

internal class ReasonTextContent(
    private val estimatedFee: Long,
    private val reasonText: MutableState<String>,
    private val type: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        scope: ColumnScope,
    ) {
        val currentText = reasonText.value
        OutlinedTextField(currentText, { text: String ->
            reasonText.value = text
        }, Modifier.fillMaxWidth(), label = { Text("Alasan atau keterangan") }, minLines = 3)
        if (type.value == "provider_cancellation") {
            Text("Pembatalan ini memengaruhi cancel rate dan Trust Score penyedia.", color = mutedText, style = MaterialTheme.typography.bodySmall)
        }
        if (type.value == "consumer_no_show") {
            // %,d groups thousands with the default locale's separator; where that separator is a
            // comma, the replace turns 150000 into 150.000.
            val formattedFee = String.format("%,d", estimatedFee)
            Text(
                "Dapat diajukan 30 menit setelah jadwal. Kirim foto langsung dan lokasi GPS melalui Chat terlebih dahulu. Jika disetujui, 30% biaya jasa menjadi kompensasi penyedia (estimasi Rp " + formattedFee.replace(",", ".") + ").",
                color = mutedText,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
