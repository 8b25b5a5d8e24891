package com.teldedex.app.ui.screens

/**
 * A null onClick, the default, leaves the row with no click action.
 */
internal data class ProviderInfoItem(val icon: androidx.compose.ui.graphics.vector.ImageVector, val label: String, val value: String, val onClick: (() -> Unit)? = null)
