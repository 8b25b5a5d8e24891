/*
 * Lists the consumer order-list filters, each pairing an Indonesian label with a Material icon,
 * for example CANCELED showing "Dibatalkan" with the Cancel icon.
 */
package com.teldedex.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.List
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class ConsumerOrderFilter(val label: String, val icon: ImageVector) {
    ALL("Semua", Icons.Default.List),
    ACTIVE("Aktif", Icons.Default.HourglassEmpty),
    DONE("Selesai", Icons.Default.CheckCircle),
    CANCELED("Dibatalkan", Icons.Default.Cancel)
}
