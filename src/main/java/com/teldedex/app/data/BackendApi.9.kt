package com.teldedex.app.data

import com.teldedex.app.model.OrderStatus
import com.teldedex.app.model.PaymentMethod
import com.teldedex.app.model.ServiceOrder
import com.teldedex.app.model.WithdrawalStatus
import com.teldedex.app.ui.toRupiahDisplay
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class AuthResult(
    val token: String,
    val email: String,
    val role: String
)

data class PaymentInvoice(
    val orderId: String,
    val checkoutId: String,
    val invoiceId: String,
    val invoiceUrl: String,
    val paymentStatus: String,
    val serviceAmount: Long,
    val appFee: Long,
    val gatewayFee: Long,
    val totalAmount: Long
)

data class ComplaintRefundResult(
    val orderNumber: String,
    val refundAmount: Long
)

data class ProviderCoverageInfo(
    val serviceRadiusKm: Double,
    val serviceLatitude: Double?,
    val serviceLongitude: Double?
)

data class BookingCancelResult(
    val orderNumber: String,
    val status: String,
    val cancellationFee: Long,
    val refundAmount: Long,
    val providerCompensation: Long,
    val refundStatus: String,
    val paymentStatus: String
)

data class ProviderCompletionProofResult(
    val orderNumber: String
)

data class OrderRatingPayload(
    val rating: Int,
    val ratingComment: String,
    val ratingPhotoDataUrl: String,
    val ratingPhotoDataUrls: List<String>
)

data class WithdrawalComplianceResult(
    val orderNumber: String,
    val withdrawalStatus: String,
    val completionNotes: String,
    val completionPhotoFileName: String,
    val withdrawalCheckedAt: String
)

object BackendApi {
    private const val BASE_URL = "https://backend.example"
    private val MACHINE_GENERATED_COMPLAINT_PREFIX = Regex(
        "^\\s*(Laporan pelanggan:|Konfirmasi klaim kompensasi dari provider \\d+:|Konfirmasi kegagalan booking:)\\s*",
        setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)
    )

    @Throws(IOException::class, JSONException::class)
    private fun httpGetArray(endpoint: String, token: String?): JSONArray {
        // The endpoint is appended as-is, so it must start with "/" and carry any query string
        // already encoded.
        val connection = URL("$BASE_URL$endpoint").openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 20000
        connection.readTimeout = 20000
        connection.setRequestProperty("Accept", "application/json")
        // A null or blank token sends the request with no Authorization header rather than an
        // empty bearer value.
        if (!token.isNullOrBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $token")
        }

        val status = connection.responseCode
        val response = if (status in 200..299) {
            connection.inputStream.bufferedReader().use { it.readText() }
        } else {
            // A failed response may have no error stream; an empty body then falls through to the
            // generic message below.
            connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
        }

        if (status !in 200..299) {
            // If extractError finds nothing usable, the caller gets the generic "Permintaan
            // gagal." message.
            throw IOException(extractError(response) ?: "Permintaan gagal.")
        }

        return JSONArray(response)
    }

    private fun JSONArray.toServiceOrders(): List<ServiceOrder> {
        // getJSONObject throws JSONException if any element is not an object, failing the whole
        // list.
        return List(length()) { index ->
            val item = getJSONObject(index)
            ServiceOrder(
                id = item.optString("id"),
                orderNumber = item.optString("order_number"),
                providerId = item.optString("provider_profile_id"),
                providerSkillId = item.optString("provider_skill_id"),
                providerName = item.optString("provider_name"),
                providerSkill = item.optString("provider_skill"),
                providerWhatsapp = item.optString("provider_whatsapp"),
                consumerName = item.optString("consumer_name"),
                consumerPhone = item.optString("consumer_phone"),
                consumerAddress = item.optString("consumer_address"),
                need = item.optString("need"),
                date = item.optString("requested_date").toDisplayDate(),
                time = item.optString("requested_time").toDisplayTime(),
                addressNote = item.optString("address_note"),
                locationName = item.optString("location_name"),
                locationAddress = item.optString("location_address"),
                locationLatitude = item.optDoubleOrNull("location_latitude"),
                locationLongitude = item.optDoubleOrNull("location_longitude"),
                totalPrice = item.optString("price_label").toRupiahDisplay(),
                paymentMethod = PaymentMethod.fromApiValue(item.optString("payment_method")),
                paymentStatus = item.optString("payment_status"),
                paymentGatewayFee = item.optLong("payment_gateway_fee", 0),
                paymentTotalAmount = item.optLong("payment_total_amount", 0),
                xenditInvoiceUrl = item.optString("xendit_invoice_url"),
                complaintType = item.optString("complaint_type"),
                refundAmount = item.optLong("refund_amount", 0),
                cancellationFee = item.optLong("cancellation_fee", 0),
                providerCompensation = item.optLong("provider_compensation", 0),
                refundStatus = item.optString("refund_status"),
                evidenceDistanceMeters = item.optDoubleOrNull("evidence_distance_meters"),
                status = item.optString("status").toOrderStatus(),
                providerCompletionPhotoName = item.optString("provider_completion_photo_url").takeIf { it.isNotBlank() },
                providerCompletionPhotoUrls = item.optStringArray("provider_completion_photo_urls").ifEmpty {
                    // An empty or missing array falls back to the single legacy URL field; both
                    // paths keep at most three photos.
                    listOfNotNull(item.optString("provider_completion_photo_url").takeIf { it.isNotBlank() })
                }.take(3),
                providerWorkStartedAt = item.optNullableString("work_started_at"),
                providerWorkFinishedAt = item.optNullableString("work_finished_at"),
                withdrawalStatus = item.optString("withdrawal_status").toWithdrawalStatus(),
                orderRating = item.optInt("rating", 0).takeIf { it > 0 },
                orderRatingComment = item.optNullableString("rating_comment"),
                consumerPhotoUrl = item.optString("consumer_photo_url").takeIf { it.isNotBlank() },
                providerPhotoUrl = item.optString("provider_photo_url").takeIf { it.isNotBlank() },
                orderRatingPhotoUrl = item.optString("rating_photo_url").takeIf { it.isNotBlank() },
                orderRatingPhotoUrls = item.optStringArray("rating_photo_urls").ifEmpty {
                    listOfNotNull(item.optString("rating_photo_url").takeIf { it.isNotBlank() })
                }.take(3),
                createdAt = item.optString("created_at").hashCode().toLong()
            )
        }
    }

    // Keeps only digits and dots; falls back to "5" when nothing usable is left.
    private fun String.toKmQuery(): String {
        return filter { it.isDigit() || it == '.' }.ifBlank { "5" }
    }

    private fun String.priceRangeFromLabel(): Pair<Long, Long>? {
        // Dots count as thousand separators: "Rp 50.000 - 150.000" gives 50000 to 150000.
        val prices = Regex("""\d[\d.]*""").findAll(this)
            .map { match -> match.value.filter(Char::isDigit).toLongOrNull() ?: 0L }
            .filter { it > 0 }
            .toList()

        // Needs two positive numbers; extra numbers after the second are ignored.
        if (prices.size < 2) return null
        return prices[0] to prices[1]
    }

    private fun String.urlEncode(): String {
        // Form encoding turns spaces into "+", which suits query values, not path segments.
        return URLEncoder.encode(this, "UTF-8")
    }

    private fun String.toBackendDate(): String {
        // Formatters are built per call because SimpleDateFormat is not thread-safe. Month names
        // are parsed in Indonesian, and unparseable input is sent unchanged.
        return runCatching {
            val input = SimpleDateFormat("dd MMMM yyyy", Locale("id", "ID"))
            val output = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            output.format(input.parse(this)!!)
        }.getOrDefault(this)
    }

    private fun String.toBackendTime(): String {
        // "14.30" becomes "14:30:00", and "14:30" gets ":00" added. Values that already have
        // seconds, or have no separator, pass through unchanged.
        val normalized = replace(".", ":")
        return when {
            normalized.count { it == ':' } == 1 -> "$normalized:00"
            else -> normalized
        }
    }

    private fun String.toDisplayDate(): String {
        return runCatching {
            val input = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val output = SimpleDateFormat("dd MMMM yyyy", Locale("id", "ID"))
            // take(10) keeps only the yyyy-MM-dd part of a full timestamp. On a parse failure the
            // raw string is shown.
            output.format(input.parse(take(10))!!)
        }.getOrDefault(this)
    }

    private fun String.toDisplayTime(): String {
        // "14:30:00" becomes "14.30", the dotted form that toBackendTime reverses.
        return take(5).replace(":", ".")
    }

    private fun String.toOrderStatus(): OrderStatus {
        // Legacy "waiting" and any unknown or blank status all map to WAITING_PAYMENT. "contacted"
        // maps to WAITING_APPROVAL.
        return when (this) {
            "waiting" -> OrderStatus.WAITING_PAYMENT
            "waiting_payment" -> OrderStatus.WAITING_PAYMENT
            "contacted" -> OrderStatus.WAITING_APPROVAL
            "booking_success" -> OrderStatus.BOOKING_SUCCESS
            "waiting_approval" -> OrderStatus.WAITING_APPROVAL
            "done" -> OrderStatus.DONE
            "cancelled", "canceled" -> OrderStatus.CANCELLED
            "complaint" -> OrderStatus.COMPLAINT
            "refund_requested" -> OrderStatus.REFUND_REQUESTED
            "provider_done" -> OrderStatus.PROVIDER_DONE
            else -> OrderStatus.WAITING_PAYMENT
        }
    }

    private fun OrderStatus.toBackendStatus(): String {
        // The when is exhaustive, so a new OrderStatus value will not compile until it is mapped
        // here. WAITING and CONTACTED are sent under their newer names.
        return when (this) {
            OrderStatus.WAITING -> "waiting_payment"
            OrderStatus.WAITING_PAYMENT -> "waiting_payment"
            OrderStatus.CONTACTED -> "waiting_approval"
            OrderStatus.BOOKING_SUCCESS -> "booking_success"
            OrderStatus.WAITING_APPROVAL -> "waiting_approval"
            OrderStatus.DONE -> "done"
            OrderStatus.CANCELLED -> "cancelled"
            OrderStatus.COMPLAINT -> "complaint"
            OrderStatus.REFUND_REQUESTED -> "refund_requested"
            OrderStatus.PROVIDER_DONE -> "provider_done"
        }
    }

    private fun String.toWithdrawalStatus(): WithdrawalStatus {
        // Every value other than "success", including blank, is treated as NONE.
        return when (this) {
            "success" -> WithdrawalStatus.SUCCESS
            else -> WithdrawalStatus.NONE
        }
    }

    private fun JSONObject.toPaymentInvoice(): PaymentInvoice {
        return PaymentInvoice(
            orderId = optString("order_id"),
            checkoutId = optString("checkout_id"),
            invoiceId = optString("invoice_id"),
            invoiceUrl = optString("invoice_url"),
            paymentStatus = optString("payment_status"),
            serviceAmount = optLong("amount", 0),
            appFee = optLong("app_fee", 0),
            gatewayFee = optLong("gateway_fee", 0),
            totalAmount = optLong("total_amount", 0)
        )
    }

}
