package com.teldedex.app.data

import com.teldedex.app.model.ConsumerProfile
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object BackendApi {

    private fun deleteJson(path: String, token: String?): JSONObject =
        sendJson("DELETE", path, token, null)

    private fun sendJson(method: String, path: String, token: String?, body: JSONObject?): JSONObject {
        val connection = URL("https://api.backend.example" + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // Connecting and reading are each limited to 60 seconds.
        connection.connectTimeout = 60_000
        connection.readTimeout = 60_000
        // Output is enabled only when there is a body to write. Requests without a body, such as
        // deleteJson, never open the output stream.
        connection.doOutput = body != null
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        // A null or blank token sends the request with no Authorization header.
        if (!token.isNullOrBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            OutputStreamWriter(connection.outputStream).use { writer -> writer.write(body.toString()) }
        }
        val text = readResponse(connection)
        val json = parseJsonResponse(text, connection.responseCode)
        // error() throws IllegalStateException. For example, message "Invalid" with detail
        // "expired" gives "Invalid: expired", and a 404 with no message gives "API error 404".
        if (connection.responseCode !in 200..299) {
            val detail = json.optString("detail")
            val message = json.optString("message").ifBlank { "API error ${connection.responseCode}" }
            error(if (detail.isBlank()) message else "$message: $detail")
        }
        return json
    }

    private fun readResponse(connection: HttpURLConnection): String {
        // Non-2xx bodies come from errorStream. That stream may be null, so the result falls back
        // to an empty string.
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        return stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    }

    /**
     * isNull covers both a missing key and a JSON null, so either maps to null rather than NaN.
     */
    private fun JSONObject.optDoubleOrNull(name: String) = if (isNull(name)) null else optDouble(name)

    /**
     * Accepts true, "TRUE", "1", or any number whose integer part is non-zero. 0.5 truncates to 0
     * and gives false, and "yes" gives false. A missing or JSON-null key gives the default.
     */
    private fun JSONObject.optFlexibleBoolean(name: String, default: Boolean = false): Boolean = when {
        isNull(name) -> default
        else -> when (val value = opt(name)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.equals("true", ignoreCase = true) || value == "1"
            else -> default
        }
    }

    private fun JSONObject.toConsumerProfile(token: String): ConsumerProfile {
        // The payload may be wrapped in "data"; otherwise the top-level object is read directly.
        val root = optJSONObject("data") ?: this
        val consumer = root.optJSONObject("consumer_profile")
        // When the response has no "user" object, one is built from consumer_profile values,
        // falling back to top-level fields of the same name.
        val user = root.optJSONObject("user") ?: JSONObject()
            .put("id", consumer?.optNullableString("user_id").orEmpty())
            .put("email", consumer?.optNullableString("email").orEmpty().ifBlank { root.optNullableString("email") })
            .put("name", consumer?.optNullableString("name").orEmpty().ifBlank { root.optNullableString("name") })
            .put("photo_url", consumer?.optNullableString("photo_url").orEmpty().ifBlank { root.optNullableString("photo_url") })
            .put("referral_code", consumer?.optNullableString("referral_code").orEmpty().ifBlank { root.optJSONObject("user")?.optNullableString("referral_code").orEmpty() })
            .put("referrer_user_id", consumer?.optNullableString("referrer_user_id").orEmpty().ifBlank { root.optNullableString("referrer_user_id") })
            .put("referrer_name", consumer?.optNullableString("referrer_name").orEmpty().ifBlank { root.optNullableString("referrer_name") })
        val partnerRolesArray = root.optJSONArray("partner_roles")
        val sponsorVerificationStatus = partnerRolesArray.findPartnerRoleStatus("sponsor")
        val providerVerificationStatus = partnerRolesArray.findPartnerRoleStatus("provider")
            .ifBlank { partnerRolesArray.findPartnerRoleStatus("penyedia") }
        val emailValue = user.optString("email").ifBlank { consumer?.optNullableString("email").orEmpty() }
        // Accounts registered by phone carry a generated placeholder e-mail and default name; both are hidden
        val isPlaceholderPhoneEmail = emailValue.orEmpty().endsWith("@phone.tenggo.local", ignoreCase = true)
        // The consumer name is preferred over the user name, the reverse of the e-mail order
        // above.
        val resolvedName = consumer?.optString("name").orEmpty().ifBlank { user.optString("name") }
        return ConsumerProfile(
            isLoggedIn = true,
            userId = user.optString("id").ifBlank { consumer?.optString("user_id").orEmpty() },
            referralCode = user.optString("referral_code").ifBlank { consumer?.optNullableString("referral_code").orEmpty() },
            referralInputCode = user.optString("referrer_referral_code").ifBlank { consumer?.optNullableString("referrer_referral_code").orEmpty() },
            referrerUserId = user.optString("referrer_user_id").ifBlank { consumer?.optNullableString("referrer_user_id").orEmpty() },
            referrerName = user.optString("referrer_name").ifBlank { consumer?.optNullableString("referrer_name").orEmpty() },
            backendToken = token,
            email = (if (isPlaceholderPhoneEmail) null else emailValue).orEmpty(),
            photoUri = user.optString("photo_url").ifBlank { consumer?.optNullableString("photo_url").orEmpty() }.takeIf { it.isNotBlank() },
            name = (if (isPlaceholderPhoneEmail && resolvedName == "Pengguna HoreHero") null else resolvedName).orEmpty(),
            phone = consumer?.optNullableString("phone").orEmpty(),
            address = consumer?.optNullableString("address").orEmpty(),
            provinceId = consumer?.optNullableString("province_id").orEmpty(),
            provinceName = consumer?.optNullableString("province_name").orEmpty(),
            cityId = consumer?.optNullableString("city_id").orEmpty(),
            cityName = consumer?.optNullableString("city_name").orEmpty(),
            districtId = consumer?.optNullableString("district_id").orEmpty(),
            districtName = consumer?.optNullableString("district_name").orEmpty(),
            villageId = consumer?.optNullableString("village_id").orEmpty(),
            villageName = consumer?.optNullableString("village_name").orEmpty(),
            latitude = consumer?.optDoubleOrNull("latitude"),
            longitude = consumer?.optDoubleOrNull("longitude"),
            bankName = consumer?.optNullableString("bank_name").orEmpty(),
            bankAccountNumber = consumer?.optNullableString("bank_account_number").orEmpty(),
            bankAccountHolderName = consumer?.optNullableString("bank_account_holder_name").orEmpty(),
            bankVerified = consumer?.optFlexibleBoolean("bank_verified", false) ?: false,
            sponsorVerificationStatus = sponsorVerificationStatus,
            providerVerificationStatus = providerVerificationStatus,
            sponsorRoleStatus = sponsorVerificationStatus,
            providerRoleStatus = providerVerificationStatus
        )
    }

    /**
     * Returns the status of the first object entry whose role matches case-insensitively.
     * Non-object entries are skipped. Returns "" for a null array or when nothing matches.
     */
    private fun JSONArray?.findPartnerRoleStatus(role: String): String {
        if (this == null) return ""
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            if (item.optString("role").equals(role, ignoreCase = true)) {
                return item.optNullableString("status")
            }
        }
        return ""
    }

    /**
     * Each blank string or null field takes the fallback's value. Booleans are OR'd, so a fallback
     * true survives a fresh false (bankVerified false + true gives true).
     */
    private fun ConsumerProfile.withProfileFallback(fallback: ConsumerProfile): ConsumerProfile = copy(
        isLoggedIn = isLoggedIn || fallback.isLoggedIn,
        userId = userId.ifBlank { fallback.userId },
        referralCode = referralCode.ifBlank { fallback.referralCode },
        referralInputCode = referralInputCode.ifBlank { fallback.referralInputCode },
        referrerUserId = referrerUserId.ifBlank { fallback.referrerUserId },
        referrerName = referrerName.ifBlank { fallback.referrerName },
        backendToken = backendToken.ifBlank { fallback.backendToken },
        email = email.ifBlank { fallback.email },
        photoUri = photoUri ?: fallback.photoUri,
        name = name.ifBlank { fallback.name },
        phone = phone.ifBlank { fallback.phone },
        address = address.ifBlank { fallback.address },
        provinceId = provinceId.ifBlank { fallback.provinceId },
        provinceName = provinceName.ifBlank { fallback.provinceName },
        cityId = cityId.ifBlank { fallback.cityId },
        cityName = cityName.ifBlank { fallback.cityName },
        districtId = districtId.ifBlank { fallback.districtId },
        districtName = districtName.ifBlank { fallback.districtName },
        villageId = villageId.ifBlank { fallback.villageId },
        villageName = villageName.ifBlank { fallback.villageName },
        latitude = latitude ?: fallback.latitude,
        longitude = longitude ?: fallback.longitude,
        bankName = bankName.ifBlank { fallback.bankName },
        bankAccountNumber = bankAccountNumber.ifBlank { fallback.bankAccountNumber },
        bankAccountHolderName = bankAccountHolderName.ifBlank { fallback.bankAccountHolderName },
        bankVerified = bankVerified || fallback.bankVerified,
        sponsorVerificationStatus = sponsorVerificationStatus.ifBlank { fallback.sponsorVerificationStatus },
        providerVerificationStatus = providerVerificationStatus.ifBlank { fallback.providerVerificationStatus },
        sponsorRoleStatus = sponsorRoleStatus.ifBlank { fallback.sponsorRoleStatus },
        providerRoleStatus = providerRoleStatus.ifBlank { fallback.providerRoleStatus }
    )
}
