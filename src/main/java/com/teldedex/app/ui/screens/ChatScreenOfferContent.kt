/*
 * Renders a price-negotiation form with a digits-only price field, a hint or error line and a send
 * button. The caller owns the draft text, error message and dialog visibility, and this composable
 * writes all three. The range rule is checked twice: on each edit to set the error text, and on
 * each recomposition to enable the button. Sending passes the parsed price to onSendOffer, then
 * clears the draft and hides the dialog.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.teldedex.app.model.toRupiahText
import com.teldedex.app.ui.theme.localGreen
import com.teldedex.app.ui.theme.mutedText

@Composable
fun OfferContent(
    minimumOffer: Long,
    maximumOffer: Long,
    onSendOffer: (Long) -> Unit,
    offerDraft: MutableState<String>,
    offerError: MutableState<String?>,
    showOfferDialog: MutableState<Boolean>
) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // An empty draft, or digits too long for a Long, parse to 0, which keeps the button
        // disabled.
        val offerPrice = offerDraft.value.toLongOrNull() ?: 0L
        // The range applies only when both bounds are positive; with bounds 50000 and 200000, a
        // draft of 30000 is invalid, but if either bound is 0 any positive price passes.
        val offerInvalid = minimumOffer > 0L && maximumOffer > 0L && offerPrice > 0L && (offerPrice < minimumOffer || offerPrice > maximumOffer)
        Text(
            "Nego Harga",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        OutlinedTextField(
            value = offerDraft.value,
            onValueChange = { value ->
                offerDraft.value = value.filter(Char::isDigit)
                val parsed = offerDraft.value.toLongOrNull() ?: 0L
                offerError.value = if (minimumOffer > 0L && maximumOffer > 0L && parsed > 0L && (parsed < minimumOffer || parsed > maximumOffer)) {
                    "Harga harus ${minimumOffer.toRupiahText()}–${maximumOffer.toRupiahText()}"
                } else {
                    null
                }
            },
            label = { Text("Harga nego") },
            prefix = { Text("Rp ") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            shape = RoundedCornerShape(8.dp)
        )
        // With no error, this line shows the allowed range in muted colour instead.
        Text(
            offerError.value ?: "Range harga layanan ${minimumOffer.toRupiahText()}–${maximumOffer.toRupiahText()}.",
            color = if (offerError.value == null) mutedText else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
        Button(
            onClick = {
                offerDraft.value.toLongOrNull()?.let {
                    onSendOffer(it)
                    // Clearing after the callback means the next dialog starts empty.
                    offerDraft.value = ""
                    showOfferDialog.value = false
                }
            },
            enabled = offerPrice > 0L && !offerInvalid,
            colors = ButtonDefaults.buttonColors(containerColor = localGreen),
            shape = RoundedCornerShape(8.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Kirim nego")
        }
    }
}
