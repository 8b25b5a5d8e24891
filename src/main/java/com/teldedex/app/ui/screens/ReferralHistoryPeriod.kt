package com.teldedex.app.ui.screens

/**
 * Each label is the display text for one of the three history periods.
 */
private enum class ReferralHistoryPeriod(val label: String) {
    DAILY("Harian"), MONTHLY("Bulanan"), YEARLY("Tahunan")
}
