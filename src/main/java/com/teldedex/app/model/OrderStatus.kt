/*
 * Lists the order states, each with a display label, and derives from the state alone whether
 * payment is pending, made or held, whether work is ongoing and whether the consumer may finish.
 */
package com.teldedex.app.model

enum class OrderStatus(val label: String) {
    WAITING("Menunggu Pembayaran"),
    CONTACTED("Menunggu Persetujuan"),
    WAITING_PAYMENT("Menunggu Pembayaran"),
    WAITING_APPROVAL("Menunggu Persetujuan"),
    BOOKING_SUCCESS("Booking Berhasil"),
    PROVIDER_DONE("Pekerjaan Selesai"),
    DONE("Selesai"),
    CANCELLED("Dibatalkan"),
    COMPLAINT("Komplain"),
    REFUND_REQUESTED("Refund Diajukan");

    val paymentLabel: String
        get() = when (this) {
            // WAITING and WAITING_PAYMENT are handled alike here and in isWaitingPayment, and
            // share one label.
            WAITING, WAITING_PAYMENT -> "Belum"
            CANCELLED, COMPLAINT, REFUND_REQUESTED -> "Ditahan"
            else -> "Sudah"
        }

    val canConsumerFinish: Boolean get() = this == PROVIDER_DONE
    /**
     * Only the four closed states are excluded, so any other constant counts as in progress.
     */
    val isInProgress: Boolean get() = this != DONE && this != CANCELLED && this != COMPLAINT && this != REFUND_REQUESTED
    val isWaitingPayment: Boolean get() = this == WAITING || this == WAITING_PAYMENT
}
