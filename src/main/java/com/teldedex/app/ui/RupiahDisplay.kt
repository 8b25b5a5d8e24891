package com.teldedex.app.ui

import com.teldedex.app.model.toRupiahText

/**
 * A plain amount from the backend, such as "50000" or "50000.00", as rupiah text ("Rp 50.000");
 * any other text (a range, "Rp60.000/jam") is shown as it is.
 */
fun String.toRupiahDisplay(): String {
    val value = trim()
    val amount = value.removeSuffix(".00").toLongOrNull() ?: return value
    return amount.toRupiahText()
}

@JvmName("toRupiahDisplayOf") fun toRupiahDisplay(value: String): String = value.toRupiahDisplay()
