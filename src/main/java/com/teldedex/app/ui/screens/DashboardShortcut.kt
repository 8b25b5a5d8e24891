package com.teldedex.app.ui.screens

/**
 * Dashboard shortcut holding both a drawable resource id and an icon URL.
 */
internal data class DashboardShortcut(
    val label: String,
    val drawableRes: Int,
    val iconUrl: String,
    val filterCategory: String
)
