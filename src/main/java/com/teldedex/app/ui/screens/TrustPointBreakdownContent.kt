package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.teldedex.app.model.ServiceProvider
import com.teldedex.app.ui.theme.darkText
import com.teldedex.app.ui.theme.localGreen
import com.teldedex.app.ui.theme.mutedText

/**
 * Dialog body listing each Trust Point component against its maximum, then the provider's total,
 * with a button that calls onDismiss.
 */
@Composable
internal fun TrustPointBreakdownContent(provider: ServiceProvider, onDismiss: () -> Unit) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Rincian Trust Point", color = darkText, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
        Text(
            "Trust Point menunjukkan kelengkapan identitas, tingkat kemampuan layanan, sponsor aktif, status Teruji di HoreHero, dan pesanan dengan rating 5.",
            color = mutedText,
            style = MaterialTheme.typography.bodySmall
        )
        // Each score is clamped to its row's maximum before display, so a stored 60 shows as 50 of
        // 50 and a negative value shows as 0.
        TrustPointRow("Identitas pribadi", provider.personalTrustScore.coerceIn(0, 50), 50)
        TrustPointRow("Kemampuan layanan", provider.skillTrustScore.coerceIn(0, 30), 30)
        TrustPointRow("Kode sponsor aktif", provider.sponsorTrustScore.coerceIn(0, 10), 10)
        TrustPointRow("Teruji di HoreHero", provider.tenggoTrustScore.coerceIn(0, 10), 10)
        TrustPointRow("Pesanan dengan rating 5", provider.fiveStarOrderTrustScore.coerceIn(0, 10), 10)
        // The penalty is stored as a positive number and shown with a leading minus; zero or
        // negative values hide the row entirely.
        if (provider.providerCancellationTrustPenalty > 0) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("Penalti pembatalan penyedia", color = darkText)
                Text("-${provider.providerCancellationTrustPenalty}", color = Color(0xFFD14343), fontWeight = FontWeight.Bold)
            }
        }
        // The total is read from totalTrustPoint rather than summed from the rows above, so the
        // clamping and penalty shown here do not change it.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Total Trust Point", color = darkText, fontWeight = FontWeight.Black)
            Text("${provider.totalTrustPoint} / 100", color = localGreen, fontWeight = FontWeight.Black)
        }
        Button(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = localGreen)
        ) {
            Text("Kembali")
        }
    }
}

// One component of the breakdown: its name, then the score against the row's maximum.
@Composable
private fun TrustPointRow(label: String, score: Int, max: Int) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = darkText)
        Text("$score / $max", color = darkText, fontWeight = FontWeight.Bold)
    }
}
