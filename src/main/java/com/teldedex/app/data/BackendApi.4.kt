package com.teldedex.app.data

import com.teldedex.app.BuildConfig
import com.teldedex.app.model.AffiliateSummary
import com.teldedex.app.model.OrderComplaintDraft
import com.teldedex.app.model.OrderStatus
import com.teldedex.app.model.PaymentMethod
import com.teldedex.app.model.PaymentMethodQuote
import com.teldedex.app.model.PaymentQuote
import com.teldedex.app.model.ServiceOrder
import org.json.JSONArray
import org.json.JSONObject

class BackendApi(private val baseUrl: String = BuildConfig.API_BASE_URL) {
    /**
     * Sends the request without a token.
     */
    private fun postJson(path: String, body: JSONObject): JSONObject = postJson(path, token = null, body = body)

    private fun postJson(path: String, token: String?, body: JSONObject): JSONObject =
        sendJson("POST", path, token, body)

    private fun putJson(path: String, token: String?, body: JSONObject): JSONObject =
        sendJson("PUT", path, token, body)

    private fun patchJson(path: String, token: String?, body: JSONObject): JSONObject =
        sendJson("PATCH", path, token, body)

    fun fetchPaymentStatus(orderId: String, token: String): PaymentInvoice {
        return getJson("/payment/status/${orderId.urlEncode()}", token).toPaymentInvoice()
    }

    fun fetchAffiliateSummary(token: String): AffiliateSummary {
        val response = getJson("/affiliate/me", token)
        // Accepts the summary either wrapped in "data" or at the top level. Missing limits default
        // to 5 direct referrals and depth 5.
        val data = response.optJSONObject("data") ?: response
        return AffiliateSummary(
            data.optString("referral_code"),
            data.optString("referral_link"),
            data.optLong("total_commission", 0L),
            data.optInt("direct_count", 0),
            data.optInt("max_direct", 5),
            data.optInt("max_depth", 5),
            data.optJSONArray("downlines")?.toAffiliateDownlines().orEmpty()
        )
    }

    fun createOrder(order: ServiceOrder, token: String): ServiceOrder {
        // Blank optional fields become null and are left out of the body. The address note falls
        // back to the consumer address, then to "-", so it is never empty. The location address
        // falls back to the address note.
        val body = JSONObject()
            .put("provider_profile_id", order.providerId.ifBlank { null })
            .put("provider_skill_id", order.providerSkillId.ifBlank { null })
            .put("need", order.need)
            .put("requested_date", order.date.toBackendDate())
            .put("requested_time", order.time.toBackendTime())
            .put("address_note", order.addressNote.ifBlank { order.consumerAddress.ifBlank { "-" } })
            .put("location_name", order.locationName.ifBlank { null })
            .put("location_address", order.locationAddress.ifBlank { order.addressNote.ifBlank { null } })
            .put("location_latitude", order.locationLatitude)
            .put("location_longitude", order.locationLongitude)
            .put("conversation_id", order.conversationId.ifBlank { null })
            .put("payment_amount", order.paymentAmount.ifBlank { null })
            .put("payment_method", order.paymentMethod.apiValue)
        val response = postJson("/orders", token, body)
        // Prefer the server-assigned id, falling back to the local one
        val id = response.optLong("id", order.id.toLongOrNull() ?: 0L).takeIf { it > 0L }?.toString() ?: order.id
        return order.copy(
            id = id,
            orderNumber = response.optString("order_number"),
            status = OrderStatus.WAITING_PAYMENT
        )
    }

    fun createPaymentInvoice(orderId: String, token: String): PaymentInvoice {
        val body = JSONObject().put("order_id", orderId)
        val response = postJson("/payment/create-invoice", token, body)
        return response.toPaymentInvoice()
    }

    fun createPaymentCheckout(order: ServiceOrder, token: String): PaymentInvoice {
        // This body matches the one built in createOrder field for field. Change both together.
        val body = JSONObject()
            .put("provider_profile_id", order.providerId.ifBlank { null })
            .put("provider_skill_id", order.providerSkillId.ifBlank { null })
            .put("need", order.need)
            .put("requested_date", order.date.toBackendDate())
            .put("requested_time", order.time.toBackendTime())
            .put("address_note", order.addressNote.ifBlank { order.consumerAddress.ifBlank { "-" } })
            .put("location_name", order.locationName.ifBlank { null })
            .put("location_address", order.locationAddress.ifBlank { order.addressNote.ifBlank { null } })
            .put("location_latitude", order.locationLatitude)
            .put("location_longitude", order.locationLongitude)
            .put("conversation_id", order.conversationId.ifBlank { null })
            .put("payment_amount", order.paymentAmount.ifBlank { null })
            .put("payment_method", order.paymentMethod.apiValue)
        val response = postJson("/payment/create-checkout", token, body)
        return response.toPaymentInvoice()
    }

    fun fetchPaymentQuote(
        providerProfileId: String,
        providerSkillId: String,
        conversationId: String,
        agreedPrice: Long,
        token: String
    ): PaymentQuote {
        val body = JSONObject()
            .put("provider_profile_id", providerProfileId.ifBlank { null })
            .put("provider_skill_id", providerSkillId.ifBlank { null })
            .put("conversation_id", conversationId.ifBlank { null })
            .put("agreed_price", agreedPrice.takeIf { it > 0L })
        val response = postJson("/payment/quote", token, body)
        val arr = response.optJSONArray("methods") ?: JSONArray()
        val methods = buildList {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                // Codes are matched ignoring case. Entries with an unknown code or a non-object
                // item are skipped instead of failing the whole quote.
                val method = PaymentMethod.entries.firstOrNull {
                    it.apiValue.equals(item.optString("code"), ignoreCase = true)
                } ?: continue
                // Promo-provider entries are dropped even when the server lists them, so they
                // never reach the method picker.
                if (method == PaymentMethod.PROMO_PROVIDER) continue
                add(
                    PaymentMethodQuote(
                        method = method,
                        label = item.optString("label", method.label),
                        gatewayFee = item.optLong("gateway_fee", 0L),
                        totalAmount = item.optLong("total_amount", 0L),
                        feeNote = item.optString("fee_note")
                    )
                )
            }
        }
        // Throws IllegalStateException when nothing is left after filtering, so callers never
        // receive a quote with an empty method list.
        if (methods.isEmpty()) {
            error("Tidak ada metode pembayaran yang aktif")
        }
        return PaymentQuote(
            baseAmount = response.optLong("base_amount", 0L),
            appFee = response.optLong("app_fee", 0L),
            methods = methods
        )
    }

    fun fetchConsumerOrders(token: String): List<ServiceOrder> {
        // A response without a "data" array yields an empty list rather than an error.
        val array = getJson("/orders", token).optJSONArray("data") ?: return emptyList()
        return array.toServiceOrders()
    }

    fun fetchProviderOrders(token: String): List<ServiceOrder> {
        val array = getJson("/orders/provider", token).optJSONArray("data") ?: return emptyList()
        return array.toServiceOrders()
    }

    fun submitOrderComplaint(
        orderId: String,
        draft: OrderComplaintDraft,
        token: String
    ): String {
        // Provider-initiated complaints go to a separate endpoint. The body is the same for both.
        val path = if (draft.initiatedByProvider) {
            "/complaints/provider/orders/${orderId.urlEncode()}"
        } else {
            "/complaints/orders/${orderId.urlEncode()}"
        }
        val body = JSONObject()
            .put("complaint_type", draft.type)
            .put("requested_date", draft.requestedDate.takeIf { it.isNotBlank() }?.toBackendDate())
            .put("requested_time", draft.requestedTime.takeIf { it.isNotBlank() }?.toBackendTime())
            .put("reason_code", draft.reasonCode.ifBlank { null })
            .put("reason_text", draft.reasonText.ifBlank { null })
            .put("bank_name", draft.bankName.ifBlank { null })
            .put("account_holder_name", draft.accountHolderName.ifBlank { null })
            .put("account_number", draft.accountNumber.ifBlank { null })

        val response = postJson(path, token, body)
        return response.optString("message").ifBlank { "Pengajuan berhasil dikirim kepada penyedia" }
    }

    fun respondOrderComplaint(
        complaintId: String,
        responseValue: String,
        note: String,
        token: String,
        bankName: String = "",
        accountHolderName: String = "",
        accountNumber: String = ""
    ): String {
        val path = "/complaints/${complaintId.urlEncode()}/respond"
        val body = JSONObject()
            .put("response", responseValue)
            .put("note", note.ifBlank { null })
            .put("bank_name", bankName.ifBlank { null })
            .put("account_holder_name", accountHolderName.ifBlank { null })
            .put("account_number", accountNumber.ifBlank { null })
        val response = postJson(path, token, body)
        return response.optString("message").ifBlank { "Respons berhasil disimpan" }
    }

    fun submitComplaintEvidenceFromChat(complaintId: String, token: String): String {
        val path = "/complaints/${complaintId.urlEncode()}/evidence-from-chat"
        val response = postJson(path, token, JSONObject())
        return response.optString("message").ifBlank { "Bukti kehadiran berhasil dikirim" }
    }

    fun fetchProviderReviews(providerId: String): List<ServiceOrder> {
        val path = "/providers/${providerId.urlEncode()}/reviews"
        return getJson(path).optJSONArray("data")?.toServiceOrders().orEmpty()
    }

    fun updateOrder(order: ServiceOrder, token: String) {
        // Uses the photo list when it has entries, otherwise the single legacy URI. At most 3 are
        // sent, and the first also fills the single-URL field.
        val completionPhotos = order.providerCompletionPhotoUris
            .ifEmpty { listOfNotNull(order.providerCompletionPhotoUri) }
            .take(3)
        val body = JSONObject()
            .put("status", order.status.toBackendStatus())
            .put("provider_completion_photo_url", completionPhotos.firstOrNull())
            .put("provider_completion_photo_urls", completionPhotos.toJsonArray())
        patchJson("/orders/${order.id}/status", token, body)

        val rating = order.rating
        // The rating is posted only after the status update, and only for DONE orders that have a
        // rating, so a review never goes out on its own.
        if (order.status == OrderStatus.DONE && rating != null) {
            val reviewBody = JSONObject()
                .put("rating", rating)
                .put("comment", order.reviewComment)
                .put("photo_url", order.reviewPhotoUris.firstOrNull() ?: order.reviewPhotoUri)
                .put("photo_urls", order.reviewPhotoUris.take(3).toJsonArray())
            postJson("/orders/${order.id}/rating", token, reviewBody)
        }
    }

    fun sendOrderWorkOtp(orderId: String, purpose: String, token: String): String {
        val path = "/orders/${orderId.urlEncode()}/work-otp/send"
        val body = JSONObject().put("purpose", purpose)
        val response = postJson(path, token, body)
        return response.optString("message").ifBlank { "OTP sudah dikirim ke WhatsApp pengguna" }
    }

    fun verifyOrderWorkOtp(orderId: String, purpose: String, otp: String, token: String): ServiceOrder? {
        val path = "/orders/${orderId.urlEncode()}/work-otp/verify"
        val body = JSONObject()
            .put("purpose", purpose)
            .put("otp", otp)
        val response = postJson(path, token, body)
        val data = response.optJSONObject("data") ?: return null
        // Wraps the lone object in an array so the shared list parser can be reused. Returns null
        // when the response has no data object.
        return JSONArray().put(data).toServiceOrders().firstOrNull()
    }

    fun uploadOrderCompletionPhoto(
        token: String,
        fileName: String,
        dataUrl: String
    ): String = uploadPartnerFile(
        token = token,
        type = "portfolio",
        fileName = fileName,
        dataUrl = dataUrl
    )
}
