/*
 * Pairs each of four order filter choices with an Indonesian display label and a Material icon,
 * with declaration order fixing the order that entries and ordinals follow.
 */
package com.teldedex.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.List
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Internal, so visible only within this module; each constant's label and icon are fixed.
 */
internal enum class ProviderOrderFilter(val label: String, val icon: ImageVector) {
    ALL("Semua", Icons.Default.List), ACTIVE("Aktif", Icons.Default.HourglassEmpty),
    DONE("Selesai", Icons.Default.CheckCircle), CANCELED("Dibatalkan", Icons.Default.Cancel)
}
