package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.teldedex.app.model.ServiceOrder
import com.teldedex.app.ui.components.InfoRow
import com.teldedex.app.ui.theme.darkText
import com.teldedex.app.ui.theme.mutedText

internal class OrderComplaintItem(
    private val order: ServiceOrder,
    private val providerInitiated: Boolean,
) {
    @Composable
    fun LazyItemScope.Content() {
        Card(shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OrderAvatar(order.providerPhotoUri, categoryIcon(order), 56.dp)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        // Show the other party: the consumer when the provider filed the complaint
                        Text(
                            if (providerInitiated) order.consumerName else order.providerName,
                            fontWeight = FontWeight.Black,
                            color = darkText,
                        )
                        // The subtitle uses the stated need and falls back to the provider's skill
                        // when the need is blank.
                        Text(order.need.ifBlank { order.providerSkill }, color = mutedText)
                    }
                }
                HorizontalDivider()
                // A blank order number falls back to the order id, so the "#" prefix is never
                // shown alone.
                InfoRow("Nomor order", "#${order.orderNumber.ifBlank { order.id }}")
                InfoRow("Jadwal", "${order.date}, ${order.time}")
                // A blank payment amount is shown as "-" rather than left empty.
                InfoRow("Harga jasa", order.paymentAmount.ifBlank { "-" })
            }
        }
    }
}
