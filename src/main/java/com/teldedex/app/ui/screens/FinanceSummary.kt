package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.teldedex.app.model.ServiceOrder
import com.teldedex.app.model.finance
import com.teldedex.app.model.toRupiahText
import com.teldedex.app.ui.components.FilterChipText
import com.teldedex.app.ui.theme.DarkText
import com.teldedex.app.ui.theme.LocalGreen
import com.teldedex.app.ui.theme.MutedText

/**
 * The provider's takings over the chosen range: net revenue, order counts, and the finished orders
 * it comes from, each with its net amount.
 */
@Composable
internal fun FinanceSummary(
    title: String,
    revenue: String,
    completedCount: Int,
    activeCount: Int,
    cancelledCount: Int,
    completedOrders: List<ServiceOrder>,
    range: FinanceRange,
    onRangeChange: (FinanceRange) -> Unit
) {
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(2.dp)
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = DarkText, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FinanceRange.entries.forEach { FilterChipText(it.label, it == range) { onRangeChange(it) } }
            }
            Text("Pendapatan bersih", color = MutedText, style = MaterialTheme.typography.bodySmall)
            Text(revenue, color = LocalGreen, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Text("$completedCount selesai · $activeCount aktif · $cancelledCount dibatalkan", color = MutedText)
            completedOrders.forEach { order ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(order.need, Modifier.weight(1f), color = DarkText, maxLines = 1)
                    Text(order.finance().providerNet.toRupiahText(), color = DarkText, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
