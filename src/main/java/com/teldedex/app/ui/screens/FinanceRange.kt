/*
 * Three reporting periods, each with an Indonesian label.
 */
package com.teldedex.app.ui.screens

internal enum class FinanceRange(val label: String) {
    DAY("Hari"),
    WEEK("Minggu"),
    MONTH("Bulan")
}
