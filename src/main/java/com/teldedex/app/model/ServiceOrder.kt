/*
 * Holds one service booking between a provider and a consumer as an immutable record, with a check
 * that it is complete enough to submit and a Google Maps link built from its chosen coordinates.
 */
package com.teldedex.app.model

/**
 * createdAt is stamped from the clock when each instance is built, but copy() passes the existing
 * value along, so edited copies keep the original timestamp.
 */
data class ServiceOrder(
    val id: String,
    val orderNumber: String = "",
    val providerId: String,
    val providerSkillId: String = "",
    val providerName: String,
    val providerSkill: String,
    val providerPhone: String,
    val consumerName: String,
    val consumerPhone: String,
    val consumerAddress: String,
    val need: String,
    val date: String,
    val time: String,
    val addressNote: String,
    val locationName: String = "",
    val locationAddress: String = "",
    val locationLatitude: Double? = null,
    val locationLongitude: Double? = null,
    val conversationId: String = "",
    val paymentAmount: String = "",
    val paymentMethod: PaymentMethod = PaymentMethod.QRIS,
    val paymentStatus: String = "",
    val paymentGatewayFee: Long = 0,
    val paymentTotalAmount: Long = 0,
    val xenditInvoiceUrl: String = "",
    val complaintType: String = "",
    val refundAmount: Long = 0,
    val cancellationFee: Long = 0,
    val providerCompensation: Long = 0,
    val refundStatus: String = "",
    val evidenceDistanceMeters: Double? = null,
    val status: OrderStatus = OrderStatus.WAITING_PAYMENT,
    val providerCompletionPhotoUri: String? = null,
    val providerCompletionPhotoUris: List<String> = emptyList(),
    val workStartedAt: String = "",
    val workFinishedAt: String = "",
    val withdrawalStatus: WithdrawalStatus = WithdrawalStatus.NONE,
    val rating: Int? = null,
    val reviewComment: String = "",
    val consumerPhotoUri: String? = null,
    val providerPhotoUri: String? = null,
    val reviewPhotoUri: String? = null,
    val reviewPhotoUris: List<String> = emptyList(),
    val createdAt: Long = System.currentTimeMillis()
) {
    // Rules are tried in this order and only the first failing one's message is returned, so a
    // blank providerId hides a missing date; null means every rule passed. Whitespace-only text
    // counts as blank.
    fun validationError(): String? = when {
        providerId.isBlank() ->
            "Data penyedia belum lengkap. Buka ulang chat dari daftar layanan lalu coba lagi."
        date.isBlank() -> "Tanggal wajib diisi."
        time.isBlank() -> "Jam wajib diisi."
        // Both coordinates must be set; one null alone already fails.
        locationLatitude == null || locationLongitude == null -> "Lokasi wajib dipilih dari peta."
        else -> null
    }

    // With latitude -6.2 and longitude 106.8 the query becomes "-6.2,106.8"; if either is null the
    // result is an empty string, not null.
    fun getMapsUrl(): String = if (locationLatitude != null && locationLongitude != null) {
        "https://www.google.com/maps?q=$locationLatitude,$locationLongitude"
    } else {
        ""
    }
}
