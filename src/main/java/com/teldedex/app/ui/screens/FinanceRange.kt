package com.teldedex.app.ui.screens

/**
 * Finance summary periods; label is the text shown per choice.
 */
private enum class FinanceRange(val label: String) {
    DAY("Hari"),
    WEEK("Minggu"),
    MONTH("Bulan")
}
