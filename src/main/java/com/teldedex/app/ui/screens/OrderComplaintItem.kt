/*
 * Draws one card for an order in a complaint list, showing whichever party did not file the
 * complaint. OrderComplaintItem keeps the order and a flag for which side filed. Content reads
 * that flag to choose the photo and the name, and gets an icon from categoryIcon. categoryIcon
 * looks up the order's skill in the repository's categories and maps the matching category to an
 * icon through CATEGORY_ICONS. OrderAvatar then shows the photo, or falls back to that icon.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.teldedex.app.data.MarketplaceRepository
import com.teldedex.app.model.ServiceOrder
import com.teldedex.app.ui.components.DataImage
import com.teldedex.app.ui.components.InfoRow
import com.teldedex.app.ui.theme.darkText
import com.teldedex.app.ui.theme.localGreen
import com.teldedex.app.ui.theme.mutedText

/**
 * providerInitiated switches both the avatar photo and the name to the opposite side, so true
 * shows the consumer and false shows the provider.
 */
internal class OrderComplaintItem(
    private val order: ServiceOrder,
    private val providerInitiated: Boolean,
) {
    @Composable
    fun LazyItemScope.Content() {
        Card(shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The photo follows the same side as the name below it, but the icon always
                    // comes from the provider's skill.
                    OrderAvatar(if (providerInitiated) order.consumerPhotoUri else order.providerPhotoUri, categoryIcon(order), 56.dp)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        // Show the other party: the consumer when the provider filed the complaint
                        Text(
                            if (providerInitiated) order.consumerName else order.providerName,
                            fontWeight = FontWeight.Black,
                            color = darkText,
                        )
                        // When the need is blank or only spaces, the provider's skill is shown
                        // instead.
                        Text(order.need.ifBlank { order.providerSkill }, color = mutedText)
                    }
                }
                HorizontalDivider()
                // Falls back to the order id when the order number is blank, so an id of 42 shows
                // as "#42".
                InfoRow("Nomor order", "#${order.orderNumber.ifBlank { order.id }}")
                // Date and time are joined as they are, with no formatting, so two blank values
                // show just ", ".
                InfoRow("Jadwal", "${order.date}, ${order.time}")
                InfoRow("Harga jasa", order.paymentAmount.ifBlank { "-" })
            }
        }
    }
}

// The photo in a circle, or the icon on a tinted circle while there is none.
@Composable
private fun OrderAvatar(photoUri: String?, icon: ImageVector, size: Dp) {
    // Null, empty and whitespace-only URIs all go to the icon branch.
    if (!photoUri.isNullOrBlank()) {
        DataImage(photoUri, null, Modifier.size(size).clip(CircleShape))
    } else {
        // The tint is localGreen at 14% alpha, painted in the same circle shape as the photo.
        Box(Modifier.size(size).background(localGreen.copy(alpha = .14f), CircleShape), contentAlignment = Alignment.Center) {
            Icon(icon, null, tint = localGreen)
        }
    }
}

/**
 * Keys must match the category names in categoryDetails exactly; any category without a key here
 * gives null, and categoryIcon then falls back to Handyman.
 */
private val CATEGORY_ICONS = mapOf(
    "Rumah Tangga" to Icons.Default.CleaningServices, "Perbaikan" to Icons.Default.Build, "Tenaga" to Icons.Default.LocalShipping,
    "Pendamping" to Icons.Default.People, "Transportasi" to Icons.Default.DirectionsCar, "Belajar & UMKM" to Icons.Default.School
)

// The icon of the category that lists the order's service.
private fun categoryIcon(order: ServiceOrder): ImageVector =
    MarketplaceRepository.categoryDetails.entries.firstOrNull { order.providerSkill in it.value }?.let { CATEGORY_ICONS[it.key] }
        ?: Icons.Default.Handyman
