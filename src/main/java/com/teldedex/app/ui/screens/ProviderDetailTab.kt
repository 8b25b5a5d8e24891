package com.teldedex.app.ui.screens

/**
 * Each label is the text shown for the tab. Renaming a label does not change the constant.
 */
internal enum class ProviderDetailTab(val label: String) {
    SUMMARY("Ringkasan"),
    EXPERIENCE("Pengalaman"),
    REVIEWS("Ulasan")
}
