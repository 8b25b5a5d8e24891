package com.teldedex.app.ui.screens

/**
 * Label, coordinates and url are all required, and coordinates are kept as text.
 */
internal data class SharedLocation(val label: String, val coordinates: String, val url: String)
