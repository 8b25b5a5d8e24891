package com.teldedex.app.data

import android.util.Base64
import com.teldedex.app.model.ChatMessage
import com.teldedex.app.model.ServiceProvider
import com.teldedex.app.model.cleanLocationPart
import com.teldedex.app.model.providerLocationLabel
import com.teldedex.app.ui.toRupiahDisplay
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object BackendApi {
    private const val BASE_URL = "https://api.backend.example"

    // Downloads a partner upload and returns it as a base64 data URL, or null when it cannot be loaded.
    private fun fetchPartnerUploadDataUrl(token: String, storagePath: String): String? {
        // Any connection, read or encoding exception is caught here, so callers only ever see null
        // on failure.
        return runCatching {
            val connection = URL("$BASE_URL/partner/uploads/view?path=${storagePath.urlEncode()}").openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 30_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            // A non-2xx status gives null without reading the body.
            if (connection.responseCode !in 200..299) {
                return@runCatching null
            }
            // Parameters such as a charset are cut off the content type. A missing or blank header
            // falls back to image/jpeg, so the data URL always has a mime type.
            val mime = connection.contentType?.substringBefore(";")?.ifBlank { "image/jpeg" } ?: "image/jpeg"
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input -> input.copyTo(output) }
            "data:$mime;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
        }.getOrNull()
    }

    private fun fetchRegionOptions(query: String): List<RegionOption> {
        val connection = URL(query).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Accept", "application/json")
        // The body is read before the status is checked. A non-2xx reply then gives an empty list
        // instead of an exception.
        val body = readResponse(connection)
        if (connection.responseCode !in 200..299) return emptyList()
        // getString throws when an item lacks "id" or "name", and then the whole list fails, not
        // just that item.
        return JSONArray(body).let { array ->
            (0 until array.length()).map { index ->
                array.getJSONObject(index).let { item ->
                    RegionOption(item.getString("id"), item.getString("name"))
                }
            }
        }
    }

    @Throws(JSONException::class)
    private fun parseJsonResponse(responseText: String, statusCode: Int): JSONObject {
        // A blank body becomes an empty object, so callers can read it with opt calls without a
        // null check.
        if (responseText.isBlank()) return JSONObject()
        return try {
            JSONObject(responseText)
        } catch (_: JSONException) {
            // Leading whitespace is skipped, so an HTML page that starts with blank lines is still
            // caught by the "<" test.
            val message = if (responseText.trimStart().startsWith("<")) {
                "Server mengembalikan halaman HTML, bukan API JSON. Pastikan backend terbaru sudah ter-deploy."
            } else {
                "Response server tidak valid."
            }
            // Parse failures do not throw. They return an object whose message includes the HTTP
            // status and whose raw field keeps at most the first 120 characters of the body.
            JSONObject()
                .put("message", "$message (HTTP $statusCode)")
                .put("raw", responseText.take(120))
        }
    }

    private fun JSONArray.toProviderList(): List<ServiceProvider> {
        val array = this
        return (0 until array.length()).map { index ->
            array.getJSONObject(index).let { item ->
                val latitude = item.optDoubleOrNull("latitude")
                val longitude = item.optDoubleOrNull("longitude")
                // These optional fields are empty strings when absent, not null, so they go
                // through ifBlank later rather than null checks.
                val fullAddress = item.optNullableString("address")
                val cityName = item.optNullableString("city_name")
                val districtName = item.optNullableString("district_name")
                val villageName = item.optNullableString("village_name")
                val priceLabel = item.optString("price_label")
                // The range parsed from the label is used only when price_min or price_max is
                // missing or not positive. If both are missing, the value is 0.
                val labelPriceRange = priceLabel.priceRangeFromLabel()
                // Distance is formatted with one decimal and then given a comma, so 2.46 becomes
                // "2,5 km". A zero or missing rating shows "Baru". The trust scores are clamped to
                // fixed ranges, from 0..30 to 0..100, and the penalty is only floored at 0. The
                // birth date keeps its first 10 characters. The service radius defaults to 5.0 and
                // drops any fraction, so 7.8 becomes "7 km".
                ServiceProvider(
                    id = item.optString("id"),
                    providerSkillId = item.optString("provider_skill_id"),
                    providerProfileId = item.optString("provider_profile_id"),
                    selfPhotoUrl = item.optString("photo_url").ifBlank { item.optString("self_photo_url") }.ifBlank { null },
                    promotionVideoUrl = item.optNullableString("promotion_video_url").toBackendAssetUrlOrNull(),
                    name = item.optString("name"),
                    joinedAt = item.optString("joined_at"),
                    serviceName = item.optString("skill"),
                    productName = item.optNullableString("product_name").ifBlank { item.optString("skill") },
                    productDescription = item.optNullableString("product_description").ifBlank { item.optNullableString("description") }.ifBlank { item.optNullableString("skill_description") },
                    category = item.optString("category"),
                    categoryDetails = item.optStringArray("category_details"),
                    distance = item.optDoubleOrNull("distance_km")?.let { "%.1f km".format(it).replace(".", ",") } ?: "Belum diketahui",
                    rating = item.optDouble("rating_average", 0.0).takeIf { it > 0.0 }?.let { "%.1f".format(it) } ?: "Baru",
                    completedJobs = item.optInt("completed_jobs", 0),
                    price = priceLabel.toRupiahDisplay(),
                    priceMin = item.optLong("price_min", 0L).takeIf { it > 0L } ?: labelPriceRange?.first ?: 0L,
                    priceMax = item.optLong("price_max", 0L).takeIf { it > 0L } ?: labelPriceRange?.second ?: 0L,
                    skillLevelClaim = item.optString("skill_level_claim"),
                    experienceBucket = item.optString("experience_bucket"),
                    previousWork = item.optString("previous_work"),
                    skillDescription = item.optString("skill_description").ifBlank { item.optString("description") },
                    tools = item.optStringArray("tools"),
                    partnerVerificationStatus = item.optString("partner_verification_status"),
                    partnerNik = item.optNullableString("partner_nik"),
                    partnerFullName = item.optNullableString("partner_full_name"),
                    partnerBirthDate = item.optNullableString("partner_birth_date").take(10),
                    partnerIdentityAddress = item.optNullableString("partner_identity_address"),
                    guaranteeActive = item.optFlexibleBoolean("guarantee_active", false),
                    ktpPhotoUrl = item.optNullableString("ktp_photo_url").toBackendAssetUrlOrNull(),
                    selfieKtpUrl = item.optNullableString("selfie_ktp_url").toBackendAssetUrlOrNull(),
                    sponsorName = item.optNullableString("sponsor_name"),
                    sponsorPhotoUrl = item.optNullableString("sponsor_photo_url").toBackendAssetUrlOrNull(),
                    skillTrustScore = item.optInt("skill_trust_score", 0).coerceIn(0, 30),
                    personalTrustScore = item.optInt("personal_trust_score", 0).coerceIn(0, 50),
                    sponsorTrustScore = item.optInt("sponsor_trust_score", 0).coerceIn(0, 10),
                    sponsorDisplayTrustScore = item.optInt("sponsor_display_trust_score", 0).coerceIn(0, 100),
                    tenggoTrustScore = item.optInt("tenggo_trust_score", 0).coerceIn(0, 10),
                    fiveStarOrderTrustScore = item.optInt("five_star_order_trust_score", 0).coerceIn(0, 10),
                    providerCancellationTrustPenalty = item.optInt("provider_cancellation_trust_penalty", 0).coerceAtLeast(0),
                    isVerified = item.optFlexibleBoolean("is_verified", false),
                    schedule = item.optString("schedule").ifBlank { "Jadwal belum diisi" },
                    phone = item.optString("phone"),
                    serviceRadius = "${item.optDouble("service_radius_km", 5.0).toInt()} km",
                    description = item.optString("description"),
                    location = providerLocationLabel(
                        cityName = cityName,
                        districtName = districtName,
                        villageName = villageName,
                        fullAddress = fullAddress,
                        latitude = latitude,
                        longitude = longitude,
                    ),
                    provinceName = item.optNullableString("province_name"),
                    cityName = cityName,
                    districtName = districtName,
                    villageName = villageName,
                    latitude = latitude,
                    longitude = longitude,
                    requiredDocuments = item.optStringArray("required_documents"),
                    certificateDocuments = item.optStringArray("certificate_documents"),
                    portfolioImages = item.optStringArray("portfolio_images"),
                )
            }
        }
    }

    /**
     * A blank image URL and a non-positive offer price become null, and a missing message type
     * defaults to "text".
     */
    private fun JSONArray.toChatMessages(): List<ChatMessage> {
        val array = this
        return (0 until array.length()).map { index ->
            array.getJSONObject(index).let { item ->
                ChatMessage(
                    id = item.optString("id"),
                    conversationId = item.optString("conversation_id"),
                    senderUserId = item.optString("sender_user_id"),
                    senderName = item.optString("sender_name"),
                    senderEmail = item.optString("sender_email"),
                    body = item.optNullableString("body"),
                    messageType = item.optString("message_type", "text"),
                    imageUrl = item.optNullableString("image_url").takeIf { it.isNotBlank() },
                    offerPrice = item.optLong("offer_price", 0L).takeIf { it > 0L },
                    offerPaymentStatus = item.optNullableString("offer_payment_status"),
                    bookingActive = item.optFlexibleBoolean("booking_active", false),
                    complaintId = item.optNullableString("complaint_id"),
                    complaintType = item.optNullableString("complaint_type"),
                    complaintStatus = item.optNullableString("complaint_status"),
                    complaintExpiresAt = item.optNullableString("complaint_expires_at"),
                    createdAt = item.optString("created_at"),
                )
            }
        }
    }

    private fun JSONObject.optNullableString(name: String): String {
        // JSON null is checked first because org.json's optString turns a null value into the text
        // "null". Absent and null keys both end up as an empty string, never Kotlin null.
        val value = if (isNull(name)) "" else optString(name)
        return value.cleanLocationPart()
    }

}
