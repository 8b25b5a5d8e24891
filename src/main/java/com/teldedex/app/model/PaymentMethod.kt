/*
 * Lists the payment methods, each with the value used by the API, a display label and a gateway
 * code, and maps an API value back to its method.
 */
package com.teldedex.app.model

enum class PaymentMethod(
    val apiValue: String,
    val label: String,
    val xenditCode: String
) {
    QRIS("QRIS", "QRIS (Rekomendasi)", "QRIS"),
    BCA_VIRTUAL_ACCOUNT("BCA_VIRTUAL_ACCOUNT", "BCA Virtual Account", "BCA"),
    BRI_VIRTUAL_ACCOUNT("BRI_VIRTUAL_ACCOUNT", "BRI Virtual Account", "BRI"),
    MANDIRI_VIRTUAL_ACCOUNT("MANDIRI_VIRTUAL_ACCOUNT", "Mandiri Virtual Account", "MANDIRI"),
    PROMO_PROVIDER("PROMO_PROVIDER", "Promo Penyedia", ""),
    DANA("DANA", "DANA", "DANA");

    companion object {
        fun fromApiValue(value: String): PaymentMethod {
            // Matching ignores case, so "qris" gives QRIS, and any value that matches no constant
            // also yields QRIS instead of failing.
            return entries.firstOrNull { it.apiValue.equals(value, ignoreCase = true) } ?: QRIS
        }
    }
}
