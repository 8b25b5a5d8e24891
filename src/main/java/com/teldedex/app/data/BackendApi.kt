/*
 * Wraps the app's backend and region HTTP calls as blocking methods on one singleton and returns
 * model objects parsed from JSON. Requests go through sendJson (POST, PUT, PATCH and DELETE, via
 * the postJson, putJson, patchJson and deleteJson helpers) or through getJson. Both add a Bearer
 * header only for a non-blank token and throw IllegalStateException with the server's message on
 * any status outside 200..299. Responses are read from a "data" object or from the root, then
 * mapped by private JSONObject and JSONArray extensions such as toConsumerProfile, toProviderList,
 * toServiceOrders and toChatMessages. Partner onboarding is a fixed sequence of PUT calls: inline
 * data URLs are first uploaded through uploadPartnerFile and replaced by the returned URL or
 * storage path. The network methods block on HttpURLConnection, so callers must run them off
 * Android's main thread.
 */
package com.teldedex.app.data

import android.util.Base64
import com.teldedex.app.BuildConfig
import com.teldedex.app.model.AffiliateDownline
import com.teldedex.app.model.AffiliateSummary
import com.teldedex.app.model.ChatConversation
import com.teldedex.app.model.ChatMessage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.OrderComplaintDraft
import com.teldedex.app.model.OrderStatus
import com.teldedex.app.model.PartnerSkillDetail
import com.teldedex.app.model.PaymentMethod
import com.teldedex.app.model.PaymentMethodQuote
import com.teldedex.app.model.PaymentQuote
import com.teldedex.app.model.ProviderBalance
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.model.ReferralBalanceDetail
import com.teldedex.app.model.ReferralTransaction
import com.teldedex.app.model.ReferralUser
import com.teldedex.app.model.ServiceOrder
import com.teldedex.app.model.ServiceProvider
import com.teldedex.app.model.WithdrawalStatus
import com.teldedex.app.model.cleanLocationPart
import com.teldedex.app.model.isProductServiceCategory
import com.teldedex.app.model.providerLocationLabel
import com.teldedex.app.ui.toRupiahDisplay
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class AuthResult(
    val token: String,
    val email: String,
    val role: String
)

/**
 * The payment result used by booking, checkout and registration. toPaymentInvoice fills it from
 * order_id, checkout_id, invoice_id, invoice_url, payment_status, amount, app_fee, gateway_fee and
 * total_amount, using "" or 0 for each missing key.
 */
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

/**
 * Holds no mutable state: each field is a constant or an immutable Regex, and each call opens its
 * own connection.
 */
object BackendApi {
    /**
     * Each backend path is appended to this by plain string concatenation. The paths here start
     * with "/", so the configured base should not end with one.
     */
    private const val BASE_URL = BuildConfig.API_BASE_URL
    /**
     * Used only by the region fetchers, which go through fetchRegionOptions without a token and
     * without the backend error handling.
     */
    private const val REGION_URL = BuildConfig.REGION_BASE_URL

    /**
     * Signs in with a Google ID token and no bearer token. getString throws JSONException when the
     * response lacks "token". The same response is then parsed into the profile, which stores that
     * token as backendToken.
     */
    fun loginWithGoogle(idToken: String): ConsumerProfile {
        val json = postJson(
            path = "/auth/google",
            body = JSONObject().put("id_token", idToken)
        )
        val token = json.getString("token")
        return toConsumerProfile(json, token)
    }

    /**
     * Returns the phone number as given in the response, or an empty string when the response has
     * no "phone" key.
     */
    fun requestConsumerPhoneOtp(phone: String): String {
        val json = postJson(
            path = "/auth/phone/request-otp",
            body = JSONObject().put("phone", phone)
        )
        return json.optString("phone")
    }

    /**
     * Handles the two outcomes of the same OTP check. A non-blank token together with a "user"
     * object means the number belongs to an account, and the caller gets a logged-in profile.
     * Otherwise only the number is confirmed. registerWithPhone is the call that then sends the
     * phone and OTP again, together with name and e-mail.
     */
    fun verifyConsumerPhoneOtp(phone: String, otp: String): PhoneOtpVerificationResult {
        val json = postJson(
            path = "/auth/phone/verify-otp",
            body = JSONObject()
                .put("phone", phone)
                .put("otp", otp)
        )
        val token = json.optString("token")
        return if (token.isNotBlank() && json.has("user")) {
            PhoneOtpVerificationResult.LoggedIn(toConsumerProfile(json, token))
        } else {
            PhoneOtpVerificationResult.PhoneVerified(json.optString("phone"))
        }
    }

    /**
     * A null photoUrl removes the "photo_url" key, because org.json's put with a null value
     * deletes the mapping. The same rule makes each ifBlank { null } or takeIf in this object drop
     * a field instead of sending an empty one.
     */
    fun registerWithPhone(
        phone: String,
        otp: String,
        name: String,
        email: String,
        photoUrl: String?
    ): ConsumerProfile {
        val json = postJson(
            path = "/auth/phone/register",
            body = JSONObject()
                .put("phone", phone)
                .put("otp", otp)
                .put("name", name)
                .put("email", email)
                .put("photo_url", photoUrl)
        )
        // Unlike the OTP verify call, a missing token here throws JSONException instead of
        // producing another result type.
        val token = json.getString("token")
        return toConsumerProfile(json, token)
    }

    /**
     * The token passed in becomes the profile's backendToken, because toConsumerProfile takes it
     * as an argument rather than reading it from the response.
     */
    fun fetchMe(token: String): ConsumerProfile = toConsumerProfile(getJson("/me", token), token)

    /**
     * Sends the whole local profile in one PUT. A blank e-mail, bank field or referral input is
     * omitted and a blank address is sent as "-". Region ids and names are sent as they are, even
     * when empty.
     */
    fun saveConsumerProfile(profile: ConsumerProfile): ConsumerProfile {
        val json = putJson(
            path = "/me/consumer-profile",
            token = profile.backendToken,
            body = JSONObject()
                .put("name", profile.name)
                .put("email", profile.email.trim().takeIf(String::isNotBlank))
                .put("photo_url", profile.photoUri)
                .put("phone", profile.phone)
                .put("address", profile.address.ifBlank { "-" })
                .put("province_id", profile.provinceId)
                .put("province_name", profile.provinceName)
                .put("city_id", profile.cityId)
                .put("city_name", profile.cityName)
                .put("district_id", profile.districtId)
                .put("district_name", profile.districtName)
                .put("village_id", profile.villageId)
                .put("village_name", profile.villageName)
                .put("bank_name", profile.bankName.takeIf(String::isNotBlank))
                .put("bank_account_number", profile.bankAccountNumber.takeIf(String::isNotBlank))
                .put("bank_account_holder_name", profile.bankAccountHolderName.takeIf(String::isNotBlank))
                .put("referral_pengguna_code", profile.referralInputCode.trim().takeIf(String::isNotBlank))
        )
        // The response is parsed with the local token and then merged over the submitted profile.
        // Any field the server leaves blank keeps the value just saved; for example, a response
        // without consumer_profile.phone still returns the phone that was sent.
        return withProfileFallback(toConsumerProfile(json, profile.backendToken), profile)
    }

    fun lookupConsumerReferralCode(token: String, referralCode: String): ConsumerReferralLookup {
        // The code is trimmed and URL-encoded into the path, so " AB 12 " is requested as "AB+12".
        val json = getJson("/me/referral-code/${urlEncode(referralCode.trim())}", token)
        // Accepts the lookup either wrapped in "data" or at the root. Missing fields come back as
        // empty strings rather than as an error.
        val data = json.optJSONObject("data") ?: json
        return ConsumerReferralLookup(
            id = data.optString("id"),
            name = data.optString("name"),
            referralCode = data.optString("referral_code")
        )
    }

    fun sendConsumerProfilePhoneOtp(token: String, phone: String): String {
        val json = postJson(
            path = "/me/consumer-profile/phone-otp/send",
            token = token,
            body = JSONObject().put("phone", phone)
        )
        // Returns the server message, or fixed fallback text when the message is missing or blank.
        // The other message-returning calls in this object follow the same pattern.
        return json.optString("message").ifBlank { "OTP sudah dikirim." }
    }

    fun verifyConsumerProfilePhoneOtp(token: String, phone: String, otp: String): String {
        val json = postJson(
            path = "/me/consumer-profile/phone-otp/verify",
            token = token,
            body = JSONObject()
                .put("phone", phone)
                .put("otp", otp)
        )
        // Falls back to the number that was sent when the response has no phone.
        return json.optString("phone").ifBlank { phone }
    }

    fun sendAccountDeletionOtp(token: String): String {
        // Sends an empty JSON object, so the account is identified only by the bearer token.
        val json = postJson("/me/account-deletion/otp/send", token, JSONObject())
        return json.optString("message").ifBlank { "OTP penghapusan akun sudah dikirim ke WhatsApp." }
    }

    fun verifyAccountDeletionOtp(token: String, otp: String): String {
        val json = postJson(
            path = "/me/account-deletion/otp/verify",
            token = token,
            body = JSONObject().put("otp", otp)
        )
        return json.optString("message").ifBlank { "OTP berhasil diverifikasi." }
    }

    /**
     * DELETE requests go out without a body. The backend message is returned, with a fixed
     * fallback.
     */
    fun deleteMyAccount(token: String): String =
        deleteJson("/me/account", token).optString("message").ifBlank { "Akun berhasil dinonaktifkan." }

    fun fetchProviderBalance(token: String): ProviderBalance {
        val json = getJson("/provider/balance", token)
        val data = json.optJSONObject("data") ?: json
        // availableBalance prefers provider_available_balance, then available_balance, then 0; for
        // example {"available_balance": 5000} gives 5000. minWithdrawAmount is 100000 when the
        // server omits it, and every other amount defaults to 0.
        return ProviderBalance(
            availableBalance = data.optLong("provider_available_balance", data.optLong("available_balance", 0L)),
            heldBalance = data.optLong("provider_held_balance", 0L),
            serviceIncome = data.optLong("service_income", 0L),
            referralAvailableBalance = data.optLong("referral_available_balance", 0L),
            referralHeldBalance = data.optLong("referral_held_balance", 0L),
            sponsorCommission = data.optLong("sponsor_commission", 0L),
            consumerReferralCommission = data.optLong("consumer_referral_commission", 0L),
            pendingWithdrawal = data.optLong("pending_withdrawal", 0L),
            minWithdrawAmount = data.optLong("min_withdraw_amount", 100000L)
        )
    }

    /**
     * Withdraws from the provider balance. It sends no "scope" key, which is what sets it apart
     * from the referral and combined variants that post to the same endpoint.
     */
    fun withdrawProviderBalance(token: String, amount: Long): String {
        val json = postJson(
            path = "/provider/withdraw",
            token = token,
            body = JSONObject().put("amount", amount)
        )
        return json.optString("message").ifBlank { "Tarik dana sedang diproses" }
    }

    fun fetchReferralBalance(token: String): ReferralBalanceDetail {
        val json = getJson("/provider/referral-balance", token)
        val data = json.optJSONObject("data") ?: json
        // Unlike fetchProviderBalance, availableBalance has no available_balance fallback here, so
        // it is 0 when provider_available_balance is absent.
        val balance = ProviderBalance(
            availableBalance = data.optLong("provider_available_balance", 0L),
            heldBalance = data.optLong("provider_held_balance", 0L),
            serviceIncome = data.optLong("service_income", 0L),
            referralAvailableBalance = data.optLong("referral_available_balance", 0L),
            referralHeldBalance = data.optLong("referral_held_balance", 0L),
            sponsorCommission = data.optLong("sponsor_commission", 0L),
            consumerReferralCommission = data.optLong("consumer_referral_commission", 0L),
            pendingWithdrawal = data.optLong("pending_withdrawal", 0L),
            minWithdrawAmount = data.optLong("min_withdraw_amount", 100000L)
        )
        val array = data.optJSONArray("transactions") ?: JSONArray()
        // Local helper shared by both transaction arrays. Order ids and transaction dates go
        // through optNullableString, so a JSON null gives an empty string. commissionRate is null
        // when its key is absent or null.
        fun parseTransaction(item: JSONObject): ReferralTransaction {
            return ReferralTransaction(
                id = item.optString("id"),
                sourceType = item.optString("source_type"),
                status = item.optString("status"),
                amount = item.optLong("amount", 0L),
                commissionRate = item.optDoubleOrNull("commission_rate"),
                note = item.optString("note"),
                createdAt = item.optString("created_at"),
                orderId = item.optNullableString("order_id"),
                orderNumber = item.optNullableString("order_number"),
                consumerName = item.optString("consumer_name"),
                serviceName = item.optString("service_name"),
                providerName = item.optString("provider_name"),
                transactionValue = item.optLong("transaction_value", 0L),
                transactionDate = item.optNullableString("transaction_date"),
                isProviderActivation = item.optFlexibleBoolean("is_provider_activation", false)
            )
        }
        val transactions = (0 until array.length()).map { parseTransaction(array.getJSONObject(it)) }
        // A missing transactions or provider_transactions array gives an empty list, not an error.
        // Both arrays are parsed with the same parseTransaction.
        val providerArray = data.optJSONArray("provider_transactions") ?: JSONArray()
        val providerTransactions = (0 until providerArray.length()).map { parseTransaction(providerArray.getJSONObject(it)) }
        // isActiveSponsor uses org.json optBoolean, which accepts a boolean or the strings "true"
        // and "false". bankReady goes through optFlexibleBoolean and also accepts 1 or "1".
        return ReferralBalanceDetail(
            balance = balance,
            isActiveSponsor = data.optBoolean("is_active_sponsor", false),
            bankReady = data.optFlexibleBoolean("bank_ready", false),
            bankName = data.optString("bank_name"),
            bankAccountNumber = data.optString("bank_account_number"),
            bankAccountHolderName = data.optString("bank_account_holder_name"),
            totalIncome = data.optLong("total_referral_income", 0L),
            totalWithdrawal = data.optLong("total_referral_withdrawal", 0L),
            providerTotalWithdrawal = data.optLong("total_provider_withdrawal", 0L),
            providerTransactions = providerTransactions,
            transactions = transactions
        )
    }

    fun fetchReferralUsers(token: String): List<ReferralUser> {
        val json = getJson("/affiliate/referrals", token)
        // Unlike most readers here, referrals are taken only from data.referrals, so a response
        // without a "data" object yields an empty list. A blank status shows as "Pengguna" and a
        // missing order_count as 0.
        val array = json.optJSONObject("data")?.optJSONArray("referrals") ?: JSONArray()
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            ReferralUser(
                userId = item.optString("user_id"),
                name = item.optString("name"),
                status = item.optString("status").ifBlank { "Pengguna" },
                orderCount = item.optInt("order_count", 0),
                lastTransactionAt = item.optString("last_transaction_at")
            )
        }
    }

    /**
     * Same endpoint as the provider withdrawal, with scope "referral" to draw from the referral
     * balance.
     */
    fun withdrawReferralBalance(token: String, amount: Long): String {
        val json = postJson(
            path = "/provider/withdraw",
            token = token,
            body = JSONObject()
                .put("amount", amount)
                .put("scope", "referral")
        )
        return json.optString("message").ifBlank { "Tarik dana referral sedang diproses" }
    }

    /**
     * Same endpoint again, with scope "combined".
     */
    fun withdrawCombinedBalance(token: String, amount: Long): String {
        val json = postJson(
            path = "/provider/withdraw",
            token = token,
            body = JSONObject()
                .put("amount", amount)
                .put("scope", "combined")
        )
        return json.optString("message").ifBlank { "Tarik dana sedang diproses" }
    }

    /**
     * Stores the withdrawal account. The account number is reduced to its digits, so "123-456 789"
     * is sent as "123456789"; the bank and holder names are only trimmed.
     */
    fun updateWithdrawalAccount(
        token: String,
        bankName: String,
        accountNumber: String,
        holderName: String
    ): String {
        val json = putJson(
            path = "/provider/withdrawal-account",
            token = token,
            body = JSONObject()
                .put("bank_name", bankName.trim())
                .put("bank_account_number", accountNumber.filter { it.isDigit() })
                .put("bank_account_holder_name", holderName.trim())
        )
        return json.optString("message").ifBlank { "Rekening tersimpan dan menunggu verifikasi." }
    }

    // Fetches the providers for the customer. We send location (if set), the radius filter
    // ("Semua", a distance, "Kecamatan" or "Kelurahan"), the category and an optional keyword.
    fun fetchProviders(
        profile: ConsumerProfile,
        radius: String,
        category: String,
        query: String
    ): List<ServiceProvider> {
        // Parameters are collected in a fixed order (q, category, radius_km, lat, lng, district,
        // village) and joined with "&".
        val params = mutableListOf<String>()
        val hasKeyword = query.isNotBlank()
        if (hasKeyword) {
            params.add("q=${query.urlEncode()}")
        }
        // "Semua" is the all-categories choice, so it sends no category filter.
        if (category != "Semua") {
            params.add("category=${category.urlEncode()}")
        }
        // Any radius other than "Semua", "Kecamatan" or "Kelurahan" is a distance in km.
        val useGeo = radius != "Semua" && radius != "Kecamatan" && radius != "Kelurahan"
        if (useGeo) {
            // toKmQuery keeps digits and dots, so a radius label "10 km" is sent as radius_km=10.
            params.add("radius_km=${radius.toKmQuery().urlEncode()}")
            // Coordinates are added only when both are set. With a distance radius but no
            // location, the server gets radius_km alone.
            if (profile.latitude != null && profile.longitude != null) {
                params.add("lat=${profile.latitude}")
                params.add("lng=${profile.longitude}")
            }
        }
        // District/village filters apply whenever the user picked that radius, even with a keyword.
        if (radius == "Kecamatan" && profile.districtName.isNotBlank()) {
            // When the profile has no district name (or, below, no village name), nothing is added
            // and the request carries no area filter.
            params.add("district=${profile.districtName.urlEncode()}")
        }
        if (radius == "Kelurahan" && profile.villageName.isNotBlank()) {
            params.add("village=${profile.villageName.urlEncode()}")
        }
        // Example: query "ac", category "Semua", radius "5 km", lat -6.2 and lng 106.8 give
        // "?q=ac&radius_km=5&lat=-6.2&lng=106.8". No parameters give a bare "/providers".
        val queryString = if (params.isEmpty()) "" else "?" + params.joinToString("&")
        // The provider list is requested without a token.
        val response = getJson("/providers$queryString")
        // A response without a "data" array gives an empty list.
        return response.optJSONArray("data")?.toProviderList().orEmpty()
    }

    // Looks up one provider by skill id, falling back to the profile id and then the id.
    // Keeps the given provider when the response holds no usable row.
    fun fetchProviderDetail(provider: ServiceProvider): ServiceProvider {
        // Example: a blank skill id with profile id "12" looks up "/providers/12". When both are
        // blank, the plain id is used.
        val lookupId = provider.providerSkillId.ifBlank { provider.providerProfileId.ifBlank { provider.id } }
        val response = getJson("/providers/${lookupId.urlEncode()}")
        val data = response.optJSONObject("data") ?: response
        // Wrapping the single object in an array lets the list mapper be reused. That one-element
        // array yields one provider, with default values for any field the response lacks. A
        // failed request throws from getJson.
        val rows = JSONArray().apply { put(data) }
        val enriched = rows.toProviderList().firstOrNull()
        return enriched ?: provider
    }

    // Saves the whole partner onboarding and returns the form with the id "partner".
    @Throws(JSONException::class)
    fun saveProviderProfile(form: ProviderProfileForm, token: String): ProviderProfileForm {
        // Runs all onboarding sections through savePartnerOnboarding. An exception in any step
        // skips the remaining ones.
        return savePartnerOnboarding(form, token)
    }

    /**
     * Saves identity, then bank and referrer, then requests the provider role with an empty POST,
     * stopping at the first exception. The returned form only gets the id "provider-profile"; its
     * photo fields still hold the values passed in, not the uploaded URLs.
     */
    fun saveProviderPersonalProfile(form: ProviderProfileForm, token: String): ProviderProfileForm {
        savePartnerPersonal(form, token)
        savePartnerBank(form, token, saveReferrer = true)
        postJson("/partner/me/roles/provider", token, JSONObject())
        return form.copy(id = "provider-profile")
    }

    fun createProviderRegistrationPayment(form: ProviderProfileForm, token: String): PaymentInvoice {
        // payment_method comes from the enum's apiValue.
        val body = JSONObject().put("payment_method", form.registrationPaymentMethod.apiValue)
        val payment = postJson("/payment/provider-registration", token, body)
        // The registration fee is not a booking, so orderId stays empty. The amount defaults to
        // 25_000 and the totals to 0 when the response omits them.
        return PaymentInvoice(
            orderId = "",
            checkoutId = payment.optString("payment_id"),
            invoiceId = payment.optString("invoice_id"),
            invoiceUrl = payment.optString("invoice_url"),
            paymentStatus = payment.optString("payment_status", "pending"),
            serviceAmount = payment.optLong("amount", 25_000L),
            appFee = 0L,
            gatewayFee = payment.optLong("gateway_fee", 0L),
            totalAmount = payment.optLong("total_amount", 0L)
        )
    }

    /**
     * Checks the free-registration promotion without a token. A missing flag counts as false, and
     * true, 1, "1" or "true" count as true.
     */
    fun isFreeProviderRegistrationPromoActive(): Boolean {
        val response = getJson("/promotions")
        val data = response.optJSONObject("data") ?: response
        return data.optFlexibleBoolean("free_provider_registration", false)
    }

    fun fetchProviderRegistrationInfo(token: String): ProviderRegistrationInfo {
        val response = getJson("/payment/provider-registration/me", token)
        val data = response.optJSONObject("data") ?: response
        // baseAmount defaults to 25000 and totalAmount to 0. Dates and bank fields come back as
        // empty strings when they are absent or null.
        return ProviderRegistrationInfo(
            status = data.optString("status"),
            verificationStatus = data.optString("verification_status"),
            paymentMethod = data.optString("payment_method"),
            baseAmount = data.optLong("base_amount", 25_000L),
            totalAmount = data.optLong("total_amount", 0L),
            paidAt = data.optNullableString("paid_at"),
            verifiedAt = data.optNullableString("verified_at"),
            bankName = data.optNullableString("bank_name"),
            bankAccountNumber = data.optNullableString("bank_account_number"),
            bankAccountHolderName = data.optNullableString("bank_account_holder_name"),
            bankVerified = data.optFlexibleBoolean("bank_verified", false)
        )
    }

    // The provider registration payment of the account with this e-mail, as the gateway last reported it.
    fun fetchPaymentInvoice(email: String, token: String): PaymentInvoice {
        // The e-mail is URL-encoded into the query string. The result is read by toPaymentInvoice,
        // which takes checkout_id, while createProviderRegistrationPayment takes payment_id.
        val response = getJson("/payment/provider-registration/me?email=${urlEncode(email)}", token)
        return (response.optJSONObject("data") ?: response).toPaymentInvoice()
    }

    fun updateProviderBank(
        token: String,
        bankName: String,
        accountNumber: String,
        holderName: String
    ): String {
        val body = JSONObject()
            .put("bank_name", bankName.trim())
            .put("bank_account_number", accountNumber.trim())
            .put("bank_account_holder_name", holderName.trim())
        // Unlike updateWithdrawalAccount, the account number here is only trimmed, not reduced to
        // digits.
        return putJson("/partner/me/bank", token, body)
            .optString("message")
            .ifBlank { "Rekening penyedia berhasil disimpan" }
    }

    /**
     * Follows the same flow as saveProviderPersonalProfile but skips the referrer step and
     * requests the sponsor role. verificationStatus "pending" is set locally, not read from the
     * server.
     */
    fun saveSponsorProfile(form: ProviderProfileForm, token: String): ProviderProfileForm {
        savePartnerPersonal(form, token)
        savePartnerBank(form, token, saveReferrer = false)
        postJson("/partner/me/roles/sponsor", token, JSONObject())
        return form.copy(id = "provider-profile", verificationStatus = "pending")
    }

    fun fetchProviderPersonalProfile(token: String): ProviderProfileForm {
        val response = getJson("/partner/me", token)
        val data = response.optJSONObject("data") ?: response
        // No saved profile yet: start from an empty form.
        if (!data.has("profile") || data.isNull("profile")) {
            return ProviderProfileForm(id = "", name = "", location = "", phone = "", verificationStatus = "")
        }
        val profile = data.optJSONObject("profile") ?: JSONObject()
        // Each stored image path may cost one extra authenticated download to turn it into a
        // preview data URL. When that download returns null the raw path is kept, and a blank path
        // gives null. For example, "identity/ktp.jpg" becomes a base64 data URL, or stays
        // "identity/ktp.jpg" if the download fails.
        val ktpUrl = profile.optNullableString("ktp_photo_url")
        val selfieUrl = profile.optNullableString("selfie_ktp_url")
        val selfPhotoUrl = profile.optNullableString("self_photo_url")
        return profile.toPartnerProfileForm().copy(
            ktpPhotoUri = ktpUrl.toPartnerUploadPreviewDataUrl(token) ?: ktpUrl?.takeIf { it.isNotBlank() },
            selfieKtpUri = selfieUrl.toPartnerUploadPreviewDataUrl(token) ?: selfieUrl?.takeIf { it.isNotBlank() },
            selfPhotoUri = selfPhotoUrl.toPartnerUploadPreviewDataUrl(token) ?: selfPhotoUrl?.takeIf { it.isNotBlank() }
        )
    }

    fun fetchPartnerRoleStatuses(token: String): PartnerRoleStatuses {
        val response = getJson("/partner/me", token)
        val data = response.optJSONObject("data") ?: response
        // Reads the same /partner/me response as the profile fetch. A missing roles array gives
        // empty statuses.
        val roles = data.optJSONArray("roles")
        // The provider status falls back to a role named "penyedia", the same way
        // toConsumerProfile reads partner_roles.
        return PartnerRoleStatuses(
            sponsorStatus = roles.findPartnerRoleStatus("sponsor"),
            providerStatus = roles.findPartnerRoleStatus("provider")
                .ifBlank { roles.findPartnerRoleStatus("penyedia") }
        )
    }

    fun saveProviderService(form: ProviderProfileForm, token: String): ProviderProfileForm {
        // A numeric id goes through the legacy provider save.
        if (form.id.toLongOrNull() != null) {
            return saveLegacyProviderProfile(form.toLegacyServiceForm(), token)
        }
        // For non-numeric ids only the service area and the skills are saved, service area first.
        savePartnerServiceArea(form, token)
        savePartnerSkills(form, token)
        // Example: "partner-skill-7" is kept, while "" or "provider-profile" becomes "partner".
        // savePartnerSkills reads the number after "partner-skill-" as provider_skill_id, so later
        // saves depend on this id shape.
        return form.copy(
            id = form.id.takeIf { it.startsWith("partner-") } ?: "partner"
        )
    }

    fun sendPartnerPhoneOtp(token: String, phone: String): String {
        val body = JSONObject().put("phone", phone)
        return postJson("/partner/phone-otp/send", token, body)
            .optString("message")
            .ifBlank { "OTP sudah dikirim ke WhatsApp" }
    }

    fun verifyPartnerPhoneOtp(token: String, phone: String, otp: String): String {
        val body = JSONObject()
            .put("phone", phone)
            .put("otp", otp)
        return postJson("/partner/phone-otp/verify", token, body)
            .optString("message")
            .ifBlank { "Nomor HP terverifikasi" }
    }

    fun lookupPartnerSponsorCode(token: String, referralCode: String): PartnerSponsorLookup {
        // Unlike the consumer lookup, the code is not trimmed before encoding.
        val response = getJson("/partner/sponsor-code/${referralCode.urlEncode()}", token)
        val data = response.optJSONObject("data") ?: response
        return PartnerSponsorLookup(
            id = data.optString("id"),
            name = data.optString("name"),
            referralCode = data.optString("referral_code")
        )
    }

    @Throws(JSONException::class)
    private fun savePartnerOnboarding(form: ProviderProfileForm, token: String): ProviderProfileForm {
        // Runs personal, preferences, schedule, service area, bank with referrer, and then skills.
        // Each step is a separate request and an exception stops the rest. Nothing here undoes the
        // steps that already succeeded.
        savePartnerPersonal(form, token)
        savePartnerPreferences(form, token)
        savePartnerSchedule(form, token)
        savePartnerServiceArea(form, token)
        savePartnerBank(form, token, saveReferrer = true)
        savePartnerSkills(form, token)
        return form.copy(id = "partner")
    }

    private fun savePartnerPersonal(form: ProviderProfileForm, token: String) {
        // The uploads run before the PUT, so a failed upload stops the save before any personal
        // data is sent. A null image skips its upload and leaves its key out of the body.
        val ktpKey = form.ktpPhotoUri
            ?.let { uploadPartnerFile(token, "identity", "ktp.jpg", it) }
        val selfieKtpKey = form.selfieKtpUri
            ?.let { uploadPartnerFile(token, "identity", "selfie-ktp.jpg", it) }
        val selfPhotoKey = form.selfPhotoUri
            ?.let { uploadPartnerFile(token, "profile", "foto-diri.jpg", it) }
        // The four confirmation flags are sent as booleans, as they stand on the form. A null
        // latitude or longitude drops its key.
        val body = JSONObject()
            .put("full_name", form.name)
            .put("nik", form.nik)
            .put("birth_date", form.birthDate)
            .put("gender", form.gender)
            .put("phone", form.phone)
            .put("address", form.location)
            .put("province_id", form.provinceId)
            .put("province_name", form.provinceName)
            .put("city_id", form.cityId)
            .put("city_name", form.cityName)
            .put("district_id", form.districtId)
            .put("district_name", form.districtName)
            .put("village_id", form.villageId)
            .put("village_name", form.villageName)
            .put("latitude", form.latitude)
            .put("longitude", form.longitude)
            .put("confirms_no_alcohol_or_drugs", form.confirmsNoAlcoholOrDrugs)
            .put("confirms_no_tattoos", form.confirmsNoTattoos)
            .put("confirms_no_earrings_for_men", form.confirmsNoEarringsForMen)
            .put("agrees_modest_polite_clothing", form.agreesModestPoliteClothing)
        // uploadPartnerFile returns any value that is not a data URL unchanged, so an
        // already-stored path is sent again as it is.
        if (ktpKey != null) body.put("ktp_photo_url", ktpKey)
        if (selfieKtpKey != null) body.put("selfie_ktp_url", selfieKtpKey)
        if (selfPhotoKey != null) body.put("self_photo_url", selfPhotoKey)
        putJson("/partner/me/personal", token, body)
    }

    @Throws(JSONException::class)
    private fun savePartnerPreferences(form: ProviderProfileForm, token: String) {
        // Work intents and preferred categories are sent as JSON arrays of strings, in list order.
        val body = JSONObject()
            .put("work_intents", form.workIntents.toJsonArray())
            .put("target_income_label", form.targetIncomeLabel)
            .put("preferred_order_categories", form.preferredOrderCategories.toJsonArray())
        putJson("/partner/me/preferences", token, body)
    }

    @Throws(JSONException::class)
    private fun savePartnerSchedule(form: ProviderProfileForm, token: String) {
        val schedulePayload = JSONObject()
        // Each day becomes an array holding one {"label": hours} object; for example "Senin" to
        // "08.00-17.00" gives {"Senin":[{"label":"08.00-17.00"}]}. toPartnerProfileForm reads back
        // the first label of each array.
        form.weeklySchedule.forEach { (day, hours) ->
            schedulePayload.put(day, JSONArray().put(JSONObject().put("label", hours)))
        }
        val body = JSONObject().put("schedule", schedulePayload)
        putJson("/partner/me/schedule", token, body)
    }

    private fun savePartnerServiceArea(form: ProviderProfileForm, token: String) {
        // The radius keeps only digits and dots before parsing. "10 km" gives 10.0, while "" or
        // "1.2.3" fails to parse and gives 5.0.
        val body = JSONObject()
            .put("latitude", form.latitude)
            .put("longitude", form.longitude)
            .put("service_radius_km", form.serviceRadius.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: 5.0)
        putJson("/partner/me/service-area", token, body)
    }

    private fun savePartnerBank(form: ProviderProfileForm, token: String, saveReferrer: Boolean) {
        putJson(
            "/partner/me/bank",
            token,
            JSONObject()
                .put("bank_name", form.bankName)
                .put("bank_account_number", form.bankAccountNumber)
                .put("bank_account_holder_name", form.bankAccountHolderName)
        )
        // saveReferrer is true for onboarding and the provider role and false for the sponsor
        // role. The code is trimmed, and a blank code is still sent as an empty string.
        if (saveReferrer) {
            putJson(
                "/partner/me/referrer",
                token,
                JSONObject().put("referral_code", form.sponsorCode.trim())
            )
        }
    }

    private fun savePartnerSkills(form: ProviderProfileForm, token: String) {
        // Shared media are uploaded once, before the skill rows are built. The same photo, video
        // and uploaded portfolio URLs are attached to every skill.
        val photoUrl = form.photoUri?.let { uploadPartnerFile(token, "profile", "foto-profil-layanan.jpg", it) }
        val promotionVideoUrl = form.promotionVideoUri?.let { uploadPartnerFile(token, "video", "video-promosi.mp4", it) }
        // Portfolio files are named by position, for example portfolio-0.jpg and portfolio-1.jpg.
        // Entries that are not data URLs come back unchanged.
        val uploadedPortfolio = form.portfolioImages.mapIndexed { index, image ->
            uploadPartnerFile(token, "portfolio", "portfolio-$index.jpg", image)
        }
        val skillsJson = JSONArray()
        // Builds one row per entry in categoryDetails. A skill with no skillDetails entry gets
        // level "new", bucket "lt_1_year", empty texts and no prices. provider_skill_id is the
        // number after "partner-skill-", so "partner-skill-42" sends 42; a non-numeric id without
        // that prefix omits the key. Existing and uploaded portfolio URLs are merged and
        // de-duplicated.
        form.categoryDetails.forEach { skillName ->
            val detail = form.skillDetails[skillName]
            skillsJson.put(
                JSONObject()
                    .put("provider_skill_id", form.id.removePrefix("partner-skill-").toLongOrNull())
                    .put("category_id", detail?.categoryId?.takeIf { it.isNotBlank() })
                    .put("skill_id", detail?.skillId?.takeIf { it.isNotBlank() })
                    .put("category_name", form.category)
                    .put("skill_name", skillName)
                    .put("product_name", form.productName.takeIf { it.isNotBlank() })
                    .put("product_description", form.productDescription.takeIf { it.isNotBlank() })
                    .put("skill_level_claim", detail?.skillLevelClaim ?: "new")
                    .put("experience_bucket", detail?.experienceBucket ?: "lt_1_year")
                    .put("previous_work", detail?.previousWork.orEmpty())
                    .put("self_description", detail?.selfDescription.orEmpty())
                    .put("profile_photo_url", photoUrl)
                    .put("promotion_video_url", promotionVideoUrl)
                    .put("price_min", detail?.priceMin?.takeIf { it > 0L })
                    .put("price_max", detail?.priceMax?.takeIf { it > 0L })
                    .put("tools", detail?.tools.orEmpty().toJsonArray())
                    .put("portfolio_urls", (detail?.portfolioUrls.orEmpty() + uploadedPortfolio).distinct().toJsonArray())
                    .put("is_active", true),
            )
        }
        // All rows go out together in a single PUT.
        putJson(
            path = "/partner/me/skills",
            token = token,
            body = JSONObject().put("skills", skillsJson),
        )
    }

    // Only inline data URLs are uploaded; any other value is treated as an existing URL.
    private fun uploadPartnerFile(token: String, type: String, fileName: String, dataUrl: String): String {
        // A data URL is recognised case-insensitively by its "data:" prefix.
        if (!dataUrl.startsWith("data:", ignoreCase = true)) return dataUrl
        val response = postJson(
            path = "/partner/uploads",
            token = token,
            body = JSONObject().put("type", type).put("file_name", fileName).put("data_url", dataUrl),
        )
        val data = response.optJSONObject("data") ?: response
        // The isNull check is needed because optString turns a JSON null into the text "null". An
        // empty url falls back to storage_path, and the result is "" when both are missing.
        val publicUrl = if (data.isNull("url")) "" else data.optString("url")
        return publicUrl.ifBlank { data.optString("storage_path") }
    }

    /**
     * A numeric id means the profile already exists, so it is updated with PUT at that id; any
     * other id creates it with POST. For example, id "15" goes to PUT /providers/me/profiles/15,
     * while id "" is created and, if the response holds id 23, the form comes back with id "23".
     */
    fun saveLegacyProviderProfile(form: ProviderProfileForm, token: String): ProviderProfileForm {
        val isBackendProfile = form.id.toLongOrNull() != null
        val response = if (isBackendProfile) {
            putJson("/providers/me/profiles/${form.id}", token, form.toJson())
        } else {
            postJson("/providers/me/profiles", token, form.toJson())
        }
        // When the response lacks an id, a numeric existing id is kept. A non-numeric id gives 0,
        // and the form is then returned unchanged.
        val backendId = response.optLong("id", form.id.toLongOrNull() ?: 0L)
        return if (backendId > 0L) form.copy(id = backendId.toString()) else form
    }

    fun fetchMyProviderProfiles(token: String): List<ProviderProfileForm> {
        return getJson("/providers/me/profiles", token).optJSONArray("data")?.toProviderForms().orEmpty()
    }

    fun deleteProviderProfile(providerId: String, token: String): String {
        return deleteJson("/providers/me/profiles/$providerId", token)
            .optString("message")
            .ifBlank { "Layanan diperbarui." }
    }

    /**
     * Sends only the active flag with PATCH. The response is ignored, but errors still throw.
     */
    fun updateProviderActive(providerId: String, isActive: Boolean, token: String) {
        patchJson(
            path = "/providers/me/profiles/$providerId/active",
            token = token,
            body = JSONObject().put("is_active", isActive),
        )
    }

    fun startChat(providerId: String, token: String): String {
        // getJSONObject and getLong throw JSONException when the response lacks data.id, so this
        // returns either a numeric id or an exception.
        return postJson(
            path = "/chats/start",
            token = token,
            body = JSONObject().put("provider_profile_id", providerId),
        ).getJSONObject("data").getLong("id").toString()
    }

    fun startOrderChat(orderId: String, token: String): String {
        // Same data.id contract as startChat, for the conversation tied to an order.
        return postJson("/orders/$orderId/chat", token, JSONObject())
            .getJSONObject("data").getLong("id").toString()
    }

    fun startSupportOrderChat(orderId: String, token: String): String {
        // Same data.id contract, for the support conversation of an order.
        return postJson("/support-chats/orders/$orderId/start", token, JSONObject())
            .getJSONObject("data").getLong("id").toString()
    }

    // Falls back to a provider chat when the order chat cannot be opened.
    fun openOrderChat(order: ServiceOrder, token: String): String {
        // If the order chat fails and the order has no providerId, the original error is rethrown.
        // Otherwise a provider chat is started, and any failure there propagates instead.
        return runCatching { startOrderChat(order.id, token) }.getOrElse { error ->
            if (order.providerId.isBlank()) throw error
            startChat(order.providerId, token)
        }
    }

    fun fetchChatMessages(conversationId: String, token: String): List<ChatMessage> {
        return getJson("/chats/$conversationId/messages", token).optJSONArray("data")?.toChatMessages().orEmpty()
    }

    fun fetchSupportChatMessages(conversationId: String, token: String): List<ChatMessage> {
        // A "support-" prefix is removed before the path is built, so "support-17" and "17" both
        // request /support-chats/17/messages.
        val supportConversationId = conversationId.removePrefix("support-")
        return getJson("/support-chats/$supportConversationId/messages", token).optJSONArray("data")?.toChatMessages().orEmpty()
    }

    fun markConversationRead(conversationId: String, token: String) {
        patchJson("/chats/$conversationId/read", token, JSONObject())
    }

    fun fetchConversations(token: String, currentUserName: String): List<ChatConversation> {
        val providerConversations = getJson("/chats", token).optJSONArray("data")
            ?.toConversations(currentUserName)
            .orEmpty()
        // Support chats are optional: any failure there yields no support conversations, while a
        // failure of the main /chats request throws.
        val supportResponse = runCatching { getJson("/support-chats", token) }.getOrNull()
        val supportConversations = supportResponse?.optJSONArray("data")
            ?.toConversations(currentUserName)
            .orEmpty()
        // Both lists are merged and then ordered by updatedAt through
        // sortConversationsByUpdatedAtDescending.
        return (providerConversations + supportConversations).sortConversationsByUpdatedAtDescending()
    }

    fun deleteConversation(conversationId: String, token: String) {
        deleteJson("/chats/$conversationId", token)
    }

    fun deleteSupportConversation(conversationId: String, token: String) {
        // Strips the "support-" prefix as fetchSupportChatMessages does.
        val supportConversationId = conversationId.removePrefix("support-")
        deleteJson("/support-chats/$supportConversationId", token)
    }

    /**
     * Returns the new message id from the root "id" key, or "" when the response lacks it.
     */
    fun sendChatMessage(conversationId: String, token: String, body: String): String {
        return postJson(
            path = "/chats/$conversationId/messages",
            token = token,
            body = JSONObject().put("message_type", "text").put("body", body),
        ).optString("id")
    }

    /**
     * Same as sendChatMessage, plus the job_request flag.
     */
    fun sendJobRequest(conversationId: String, token: String, body: String): String {
        return postJson(
            path = "/chats/$conversationId/messages",
            token = token,
            body = JSONObject().put("message_type", "text").put("job_request", true).put("body", body),
        ).optString("id")
    }

    fun sendSupportChatMessage(conversationId: String, token: String, body: String) {
        val supportConversationId = conversationId.removePrefix("support-")
        postJson(
            path = "/support-chats/$supportConversationId/messages",
            token = token,
            body = JSONObject().put("message_type", "text").put("body", body),
        )
    }

    fun sendChatImage(conversationId: String, token: String, imageDataUrl: String, caption: String = "") {
        // The image travels inline in image_url as the given string, and an empty caption is sent
        // as an empty body.
        postJson(
            path = "/chats/$conversationId/messages",
            token = token,
            body = JSONObject()
                .put("message_type", "image")
                .put("body", caption)
                .put("image_url", imageDataUrl),
        )
    }

    fun sendChatLocation(conversationId: String, token: String, label: String) {
        // The label is sent both as the body and as location_label.
        postJson(
            path = "/chats/$conversationId/messages",
            token = token,
            body = JSONObject()
                .put("message_type", "location")
                .put("body", label)
                .put("location_label", label),
        )
    }

    fun sendChatOffer(conversationId: String, token: String, offerPrice: Long): String {
        // The body text is fixed. The returned id is "" when the response id is missing or not
        // positive.
        return postJson(
            path = "/chats/$conversationId/messages",
            token = token,
            body = JSONObject()
                .put("message_type", "offer")
                .put("body", "Nego harga")
                .put("offer_price", offerPrice),
        ).optLong("id", 0L).takeIf { it > 0L }?.toString().orEmpty()
    }

    fun registerFcmToken(token: String, fcmToken: String) {
        postJson(
            path = "/me/fcm-token",
            token = token,
            body = JSONObject().put("fcm_token", fcmToken),
        )
    }

    @Throws(JSONException::class)
    fun attachReferral(token: String, referralCode: String) {
        postJson(
            path = "/affiliate/attach",
            token = token,
            body = JSONObject().put("referral_code", referralCode),
        )
    }

    /**
     * Overload for calls made before sign-in: with a null token no Authorization header is set.
     */
    private fun postJson(path: String, body: JSONObject): JSONObject = postJson(path, token = null, body = body)

    /**
     * The POST, PUT and PATCH helpers only choose the verb. All three share sendJson's 60-second
     * timeouts and its error handling.
     */
    private fun postJson(path: String, token: String?, body: JSONObject): JSONObject =
        sendJson("POST", path, token, body)

    private fun putJson(path: String, token: String?, body: JSONObject): JSONObject =
        sendJson("PUT", path, token, body)

    private fun patchJson(path: String, token: String?, body: JSONObject): JSONObject =
        sendJson("PATCH", path, token, body)

    fun fetchPaymentStatus(orderId: String, token: String): PaymentInvoice {
        // The order id is URL-encoded into the path, and the root of the response is read as the
        // invoice.
        return getJson("/payment/status/${orderId.urlEncode()}", token).toPaymentInvoice()
    }

    fun fetchAffiliateSummary(token: String): AffiliateSummary {
        val response = getJson("/affiliate/me", token)
        val data = response.optJSONObject("data") ?: response
        // Arguments are passed in AffiliateSummary's positional order. The direct and depth limits
        // default to 5, and a missing downline array gives an empty list.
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
        // Blank ids, location name, conversation and amount are omitted. address_note falls back
        // to the consumer address and then "-", and location_address falls back to the address
        // note. Dates and times are converted; for example "17 Desember 2026" at "10.30" becomes
        // "2026-12-17" and "10:30:00".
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
        // The status is set locally to WAITING_PAYMENT whatever the server returns, and
        // orderNumber is "" when absent. Example: a response id of 88 gives id "88"; with no
        // response id, a local id "tmp" stays "tmp".
        return order.copy(
            id = id,
            orderNumber = response.optString("order_number"),
            status = OrderStatus.WAITING_PAYMENT
        )
    }

    fun createPaymentInvoice(orderId: String, token: String): PaymentInvoice {
        // Requests an invoice for an existing order id and maps the root of the response.
        val body = JSONObject().put("order_id", orderId)
        val response = postJson("/payment/create-invoice", token, body)
        return response.toPaymentInvoice()
    }

    fun createPaymentCheckout(order: ServiceOrder, token: String): PaymentInvoice {
        // The body repeats createOrder's fields and fallbacks exactly, so a change to one builder
        // usually belongs in the other.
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
        // Blank ids are omitted, and an agreedPrice of 0 or less is left out.
        val body = JSONObject()
            .put("provider_profile_id", providerProfileId.ifBlank { null })
            .put("provider_skill_id", providerSkillId.ifBlank { null })
            .put("conversation_id", conversationId.ifBlank { null })
            .put("agreed_price", agreedPrice.takeIf { it > 0L })
        val response = postJson("/payment/quote", token, body)
        val methodsJson = response.optJSONArray("methods") ?: JSONArray()
        val methods = buildList {
            for (i in 0 until methodsJson.length()) {
                val item = methodsJson.optJSONObject(i) ?: continue
                // Codes are matched case-insensitively against PaymentMethod.apiValue. Entries
                // that are not objects, or that carry an unknown code, are skipped without an
                // error.
                val method = PaymentMethod.entries.firstOrNull {
                    it.apiValue.equals(item.optString("code"), ignoreCase = true)
                } ?: continue
                // PROMO_PROVIDER is left out of the quote even when the server lists it.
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
        // An empty method list throws IllegalStateException with a user-facing message, so a
        // returned quote always holds at least one method. For example, a methods array holding
        // only PROMO_PROVIDER ends here.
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
        // A missing data array returns an empty list rather than throwing.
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
        // Complaints started by the provider use their own endpoint. Both paths URL-encode the
        // order id.
        val path = if (draft.initiatedByProvider) {
            "/complaints/provider/orders/${orderId.urlEncode()}"
        } else {
            "/complaints/orders/${orderId.urlEncode()}"
        }
        // The requested date and time are converted only when present, so blank values drop their
        // keys. Blank reason and bank fields are omitted as well.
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
        // Blank note and bank fields are omitted; responseValue is sent as given.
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
        // Posts an empty body, so the complaint id in the path is the only input.
        val response = postJson(path, token, JSONObject())
        return response.optString("message").ifBlank { "Bukti kehadiran berhasil dikirim" }
    }

    fun fetchProviderReviews(providerId: String): List<ServiceOrder> {
        // Requested without a token. Each review comes back as an order row and is mapped by
        // toServiceOrders.
        val path = "/providers/${providerId.urlEncode()}/reviews"
        return getJson(path).optJSONArray("data")?.toServiceOrders().orEmpty()
    }

    fun updateOrder(order: ServiceOrder, token: String) {
        // Uses the photo list, or the single photo when the list is empty, capped at three; with
        // four list entries only the first three are sent.
        val completionPhotos = order.providerCompletionPhotoUris
            .ifEmpty { listOfNotNull(order.providerCompletionPhotoUri) }
            .take(3)
        val body = JSONObject()
            .put("status", order.status.toBackendStatus())
            .put("provider_completion_photo_url", completionPhotos.firstOrNull())
            .put("provider_completion_photo_urls", completionPhotos.toJsonArray())
        // The status PATCH goes first; if it throws, no rating is posted.
        patchJson("/orders/${order.id}/status", token, body)

        val rating = order.rating
        // A rating is posted only for DONE orders that have one. The two requests are separate, so
        // a failed rating leaves the status change already saved.
        if (order.status == OrderStatus.DONE && rating != null) {
            // photo_url prefers the first list entry and falls back to the single review photo;
            // photo_urls holds at most three.
            val reviewBody = JSONObject()
                .put("rating", rating)
                .put("comment", order.reviewComment)
                .put("photo_url", order.reviewPhotoUris.firstOrNull() ?: order.reviewPhotoUri)
                .put("photo_urls", order.reviewPhotoUris.take(3).toJsonArray())
            postJson("/orders/${order.id}/rating", token, reviewBody)
        }
    }

    // A cancellation is a status change to "cancelled" that carries the reason.
    fun cancelOrder(order: ServiceOrder, token: String, reason: String) {
        // The order's own status is ignored; the body always carries "cancelled".
        val body = JSONObject()
            .put("status", OrderStatus.CANCELLED.toBackendStatus())
            .put("reason", reason)
        patchJson("/orders/${order.id}/status", token, body)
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
        // Returns null when the response has no "data" object. Otherwise the single object is
        // mapped by wrapping it in an array.
        val data = response.optJSONObject("data") ?: return null
        return JSONArray().put(data).toServiceOrders().firstOrNull()
    }

    /**
     * Completion photos reuse the partner upload endpoint with type "portfolio". A value that is
     * not a data URL is returned unchanged without a request.
     */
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

    /**
     * A null body leaves doOutput off, so DELETE requests go out without a body.
     */
    private fun deleteJson(path: String, token: String?): JSONObject =
        sendJson("DELETE", path, token, null)

    private fun sendJson(method: String, path: String, token: String?, body: JSONObject?): JSONObject {
        val connection = URL(BASE_URL + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 60_000
        connection.readTimeout = 60_000
        // Each call here uses 60-second timeouts and declares JSON content. Output is enabled only
        // when there is a body to write.
        connection.doOutput = body != null
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        // A null or blank token sends no Authorization header, which is how the calls made without
        // a token go out.
        if (!token.isNullOrBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            OutputStreamWriter(connection.outputStream).use { writer -> writer.write(body.toString()) }
        }
        // The body is read before the status check so that error responses can supply their
        // message.
        val text = readResponse(connection)
        val json = parseJsonResponse(text, connection.responseCode)
        // Example: a 422 with {"message":"Invalid","detail":"phone"} throws "Invalid: phone", and
        // a 500 with an empty body throws "API error 500". A non-JSON body throws the message
        // built by parseJsonResponse.
        if (connection.responseCode !in 200..299) {
            val detail = json.optString("detail")
            val message = json.optString("message").ifBlank { "API error ${connection.responseCode}" }
            error(if (detail.isBlank()) message else "$message: $detail")
        }
        return json
    }

    private fun readResponse(connection: HttpURLConnection): String {
        // Reading responseCode triggers the request. errorStream can be null, which gives an empty
        // string and lets parseJsonResponse return an empty object.
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        return stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    }

    /**
     * Returns null for a missing key or a JSON null. A present non-numeric value becomes NaN
     * through optDouble.
     */
    private fun JSONObject.optDoubleOrNull(name: String) = if (isNull(name)) null else optDouble(name)

    /**
     * Accepts several boolean shapes. Examples: true gives true, 2 gives true, 0.5 gives false
     * because toInt truncates it to 0, "TRUE" and "1" give true, "yes" gives false, and a missing
     * or null key gives the default.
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

    /**
     * These member wrappers carry JvmName because each has the same JVM signature as the extension
     * it calls; without the renames the object would not compile.
     */
    @JvmName("toConsumerProfileOf") private fun toConsumerProfile(json: JSONObject, token: String) = json.toConsumerProfile(token)

    /**
     * Internal, so code elsewhere in the module can merge a server profile over a local one with
     * the same rules that saveConsumerProfile uses.
     */
    @JvmName("withProfileFallbackOf") internal fun withProfileFallback(profile: ConsumerProfile, fallback: ConsumerProfile) = profile.withProfileFallback(fallback)

    @JvmName("urlEncodeOf") private fun urlEncode(value: String) = value.urlEncode()

    private fun JSONObject.toConsumerProfile(token: String): ConsumerProfile {
        // Handles both the login responses and /me, with the payload either under "data" or at the
        // root.
        val root = optJSONObject("data") ?: this
        val consumer = root.optJSONObject("consumer_profile")
        // When there is no "user" object, one is built from consumer_profile fields, each falling
        // back to the same key at the root.
        val user = root.optJSONObject("user") ?: JSONObject()
            .put("id", consumer?.optNullableString("user_id").orEmpty())
            .put("email", consumer?.optNullableString("email").orEmpty().ifBlank { root.optNullableString("email") })
            .put("name", consumer?.optNullableString("name").orEmpty().ifBlank { root.optNullableString("name") })
            .put("photo_url", consumer?.optNullableString("photo_url").orEmpty().ifBlank { root.optNullableString("photo_url") })
            .put("referral_code", consumer?.optNullableString("referral_code").orEmpty().ifBlank { root.optNullableString("referral_code") })
            .put("referrer_user_id", consumer?.optNullableString("referrer_user_id").orEmpty().ifBlank { root.optNullableString("referrer_user_id") })
            .put("referrer_name", consumer?.optNullableString("referrer_name").orEmpty().ifBlank { root.optNullableString("referrer_name") })
        // Role statuses come from partner_roles, and the provider status also accepts a role named
        // "penyedia".
        val partnerRolesArray = root.optJSONArray("partner_roles")
        val sponsorVerificationStatus = partnerRolesArray.findPartnerRoleStatus("sponsor")
        val providerVerificationStatus = partnerRolesArray.findPartnerRoleStatus("provider")
            .ifBlank { partnerRolesArray.findPartnerRoleStatus("penyedia") }
        // The e-mail comes from user first, then from consumer_profile. An e-mail ending with the
        // placeholder phone domain is emptied. The name is emptied only when it also equals the
        // default placeholder name, so a real name set later is kept.
        val emailValue = user.optString("email").ifBlank { consumer?.optNullableString("email").orEmpty() }
        // Accounts registered by phone carry a generated placeholder e-mail and default name; both are hidden
        val isPlaceholderPhoneEmail = emailValue.orEmpty().endsWith("@phone.tenggo.local", ignoreCase = true)
        // The consumer profile name wins over the account name.
        val resolvedName = consumer?.optNullableString("name").orEmpty().ifBlank { user.optString("name") }
        // Referral values prefer user, then consumer_profile. Phone, address, region, coordinates
        // and bank data come only from consumer_profile, so they are empty or null when that
        // object is missing. Both status pairs are filled from the same role lookups.
        return ConsumerProfile(
            isLoggedIn = true,
            userId = user.optString("id").ifBlank { consumer?.optNullableString("user_id").orEmpty() },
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
     * The first entry whose role matches, ignoring case, decides. A missing array, no match or a
     * null status gives "", and entries that are not objects are skipped.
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
     * Each blank string or null value takes the fallback's value, while the two booleans are
     * OR-ed, so a true in either profile stays true. Example: a server profile with phone "" and
     * bankVerified false, over a local one with phone "0812" and bankVerified true, gives "0812"
     * and true.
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

    /**
     * Region lists come from REGION_URL as JSON files keyed by the parent id, from province down
     * to village.
     */
    fun fetchProvinces(): List<RegionOption> =
        fetchRegionOptions("$REGION_URL/provinces.json")

    fun fetchServiceCategories(): List<ServiceCategory> {
        // Requested without a token. A missing data array gives an empty list, while a non-object
        // entry makes getJSONObject throw.
        val data = getJson("/service-categories").optJSONArray("data") ?: return emptyList()
        return buildList {
            for (index in 0 until data.length()) {
                val item = data.getJSONObject(index)
                val detailsJson = item.optJSONArray("details")
                // Details without a name are dropped, and a category without a details array gets
                // an empty list.
                val details = detailsJson?.let { detailList ->
                    buildList {
                        for (i in 0 until detailList.length()) {
                            val detail = detailList.getJSONObject(i)
                            add(
                                ServiceCategoryDetail(
                                    id = detail.optString("id"),
                                    categoryId = detail.optString("category_id"),
                                    name = detail.optString("name")
                                )
                            )
                        }
                    }.filter { it.name.isNotBlank() }
                } ?: emptyList()
                // Categories without a name are dropped after building, and their details go with
                // them.
                add(
                    ServiceCategory(
                        id = item.optString("id"),
                        name = item.optString("name"),
                        iconUrl = item.optString("icon_url"),
                        details = details
                    )
                )
            }
        }.filter { it.name.isNotBlank() }
    }

    fun fetchHomeBanners(): List<HomeBanner> {
        val data = getJson("/banners").optJSONArray("data") ?: return emptyList()
        return buildList {
            for (index in 0 until data.length()) {
                val item = data.getJSONObject(index)
                // slotNumber defaults to the 1-based position. Banners without an image are
                // dropped, the rest are sorted by slot number, and only the first three are kept.
                add(
                    HomeBanner(
                        id = item.optString("id"),
                        slotNumber = item.optInt("slot_number", index + 1),
                        imageUrl = item.optString("image_url"),
                        targetUrl = item.optString("target_url")
                    )
                )
            }
        }.filter { it.imageUrl.isNotBlank() }
            .sortHomeBannersBySlotNumber()
            .take(3)
    }

    /**
     * Classifies free text without a token. A blank category becomes "Semua", which fetchProviders
     * treats as no category filter.
     */
    fun resolveServiceIntent(text: String): AiServiceIntent {
        val response = postJson("/ai/service-intent", JSONObject().put("text", text))
        val data = response.optJSONObject("data") ?: response
        return AiServiceIntent(
            category = data.optString("category").ifBlank { "Semua" },
            categoryDetail = data.optString("category_detail"),
            serviceKeyword = data.optString("service_keyword"),
            needSummary = data.optString("need_summary"),
            urgency = data.optString("urgency"),
            preferredTime = data.optString("preferred_time"),
            locationHint = data.optString("location_hint"),
            followUpQuestion = data.optString("follow_up_question")
        )
    }

    fun fetchCities(provinceId: String): List<RegionOption> =
        fetchRegionOptions("$REGION_URL/regencies/$provinceId.json")

    fun fetchDistricts(cityId: String): List<RegionOption> =
        fetchRegionOptions("$REGION_URL/districts/$cityId.json")

    fun fetchVillages(districtId: String): List<RegionOption> =
        fetchRegionOptions("$REGION_URL/villages/$districtId.json")

    /**
     * GET helper with 30-second timeouts. On a non-2xx status it throws IllegalStateException with
     * the message only, whereas sendJson also appends detail.
     */
    private fun getJson(path: String, token: String? = null): JSONObject {
        val connection = (URL("$BASE_URL$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 30_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
        }

        val response = readResponse(connection)
        val json = parseJsonResponse(response, connection.responseCode)
        if (connection.responseCode !in 200..299) throw IllegalStateException(json.optString("message").ifBlank { "API error ${connection.responseCode}" })
        return json
    }

    private fun ProviderProfileForm.toJson(): JSONObject {
        // Builds the legacy profile body. The skill detail comes from the first selected skill, or
        // from any stored detail when that one has none; only this one detail's level, experience
        // and prices are sent.
        val firstCategory = categoryDetails.firstOrNull()
        val detail = firstCategory?.let { skillDetails[it] } ?: skillDetails.values.firstOrNull()
        // skill_description falls back to the general description. Prices of 0 or less, and a
        // blank product or sponsor code, are omitted. The radius is parsed as in
        // savePartnerServiceArea, with 5.0 as the fallback.
        return JSONObject()
            .put("display_name", name)
            .put("photo_url", photoUri)
            .put("category", category)
            .put("category_details", categoryDetails.toJsonArray())
            .put("skill", skill)
            .put("product_name", productName.takeIf { it.isNotBlank() })
            .put("product_description", productDescription.takeIf { it.isNotBlank() })
            .put("price_label", price)
            .put("service_radius_km", serviceRadius.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: 5.0)
            .put("schedule", schedule)
            .put("description", description)
            .put("skill_level_claim", detail?.skillLevelClaim)
            .put("experience_bucket", detail?.experienceBucket)
            .put("previous_work", detail?.previousWork)
            .put("skill_description", detail?.selfDescription?.takeIf { it.isNotBlank() } ?: description)
            .put("price_min", detail?.priceMin?.takeIf { it > 0 })
            .put("price_max", detail?.priceMax?.takeIf { it > 0 })
            .put("phone", phone)
            .put("address", location)
            .put("province_id", provinceId)
            .put("province_name", provinceName)
            .put("city_id", cityId)
            .put("city_name", cityName)
            .put("district_id", districtId)
            .put("district_name", districtName)
            .put("village_id", villageId)
            .put("village_name", villageName)
            .put("latitude", latitude)
            .put("longitude", longitude)
            .put("is_active", isProviderActive)
            .put("required_documents", requiredDocuments.toJsonArray())
            .put("certificate_documents", certificateDocuments.toJsonArray())
            .put("portfolio_images", portfolioImages.toJsonArray())
            .put("accepted_provider_agreement", acceptedProviderAgreement)
            .put("sponsor_code", sponsorCode.takeIf { it.isNotBlank() })
    }

    // Collapses the per-skill details into the single skill, price and description fields.
    private fun ProviderProfileForm.toLegacyServiceForm(): ProviderProfileForm {
        val firstCategory = categoryDetails.firstOrNull()
        val firstDetail = firstCategory?.let { skillDetails[it] }
        // Each price prefers the first skill's value, then the first skill with a positive value,
        // then 0.
        val priceMin = firstDetail?.priceMin?.takeIf { it > 0 }
            ?: skillDetails.values.firstOrNull { it.priceMin > 0 }?.priceMin
            ?: 0L
        val priceMax = firstDetail?.priceMax?.takeIf { it > 0 }
            ?: skillDetails.values.firstOrNull { it.priceMax > 0 }?.priceMax
            ?: 0L
        // Example: priceMin 50000 and priceMax 150000 give "Rp50.000-Rp150.000". If either is 0,
        // the existing price label is kept.
        val legacyPrice = if (priceMin > 0 && priceMax > 0) {
            "${priceMin.toRupiahLabel()}-${priceMax.toRupiahLabel()}"
        } else {
            price
        }
        val legacyDescription = firstDetail?.selfDescription?.takeIf { it.isNotBlank() }
            ?: skillDetails.values.firstOrNull { it.selfDescription.isNotBlank() }?.selfDescription
            ?: description
        // For product categories the skill is the product name, then the old skill, then the first
        // selected detail. Otherwise it is all selected details joined by ", ", or the old skill
        // when none are selected.
        val legacySkill = if (isProductServiceCategory(category)) {
            productName.ifBlank { skill.ifBlank { categoryDetails.firstOrNull().orEmpty() } }
        } else {
            categoryDetails.joinToString(", ").ifBlank { skill }
        }
        // The returned form is flattened for the legacy endpoint: always active, schedule cleared
        // and per-skill details dropped.
        return copy(
            isProviderActive = true,
            skill = legacySkill,
            price = legacyPrice,
            schedule = "",
            description = legacyDescription,
            skillDetails = emptyMap()
        )
    }

    /**
     * Example: 1500000 gives "Rp1.500.000" where the default locale groups digits with commas.
     */
    private fun Long.toRupiahLabel(): String =
        "Rp${"%,d".format(this).replace(",", ".")}"

    // Data and http URLs are returned as they are; storage paths are fetched as data URLs.
    private fun String.toPartnerUploadPreviewDataUrl(token: String): String? {
        // The "null" check is case-sensitive here, unlike in toBackendAssetUrlOrNull.
        if (isBlank() || this == "null") return null
        if (startsWith("data:image", ignoreCase = true)) return this
        if (startsWith("http", ignoreCase = true)) return this
        // The result is null when the download fails, and the caller then keeps the raw path.
        return fetchPartnerUploadDataUrl(token, this)
    }

    /**
     * Turns a stored asset reference into something loadable. Examples: "/uploads/v.mp4" becomes
     * BASE_URL + "/uploads/v.mp4", "public/v.mp4" becomes BASE_URL + "/uploads/public/v.mp4", and
     * a blank or "null" value gives null. Any other text is returned unchanged.
     */
    private fun String.toBackendAssetUrlOrNull(): String? {
        if (isBlank() || equals("null", ignoreCase = true)) return null
        if (startsWith("data:image", ignoreCase = true)) return this
        if (startsWith("http", ignoreCase = true)) return this
        if (startsWith("/")) return "$BASE_URL$this"
        if (startsWith("public/")) return "$BASE_URL/uploads/$this"
        return this
    }


    // Downloads a partner upload and returns it as a base64 data URL, or null when it cannot be loaded.
    private fun fetchPartnerUploadDataUrl(token: String, storagePath: String): String? {
        // Every failure, including network errors and a non-2xx status, becomes null instead of an
        // exception.
        return runCatching {
            val connection = URL("$BASE_URL/partner/uploads/view?path=${storagePath.urlEncode()}").openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 30_000
            connection.readTimeout = 30_000
            // The header is set even when the token is blank.
            connection.setRequestProperty("Authorization", "Bearer $token")
            if (connection.responseCode !in 200..299) {
                return@runCatching null
            }
            // The MIME type is the Content-Type without its parameters, so "image/png;
            // charset=binary" gives "image/png". A missing or blank type gives "image/jpeg".
            val mime = connection.contentType?.substringBefore(";")?.ifBlank { "image/jpeg" } ?: "image/jpeg"
            val output = ByteArrayOutputStream()
            // The whole file is buffered in memory and encoded with NO_WRAP, which gives a
            // single-line data URL.
            connection.inputStream.use { input -> input.copyTo(output) }
            "data:$mime;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
        }.getOrNull()
    }

    /**
     * Fetches a region file with 15-second timeouts and no token. A non-2xx status gives an empty
     * list, but a body that is not a JSON array of objects with id and name throws JSONException.
     */
    private fun fetchRegionOptions(url: String): List<RegionOption> {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Accept", "application/json")
        val body = readResponse(connection)
        if (connection.responseCode !in 200..299) return emptyList()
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
        // A blank body becomes an empty object, so a 2xx response without content succeeds and a
        // failing one falls back to "API error <code>".
        if (responseText.isBlank()) return JSONObject()
        return try {
            JSONObject(responseText)
        } catch (_: JSONException) {
            // A body starting with "<" is treated as an HTML page. Anything else that fails to
            // parse, including a top-level JSON array, gets the generic invalid-response message.
            // Both messages include the status code, and "raw" keeps the first 120 characters.
            val message = if (responseText.trimStart().startsWith("<")) {
                "Server mengembalikan halaman HTML, bukan API JSON. Pastikan backend terbaru sudah ter-deploy."
            } else {
                "Response server tidak valid."
            }
            JSONObject()
                .put("message", "$message (HTTP $statusCode)")
                .put("raw", responseText.take(120))
        }
    }

    private fun JSONArray.toProviderList(): List<ServiceProvider> {
        return (0 until length()).map { index ->
            getJSONObject(index).let { item ->
                val latitude = item.optDoubleOrNull("latitude")
                val longitude = item.optDoubleOrNull("longitude")
                // Address parts use optNullableString, so JSON nulls become empty strings before
                // they reach providerLocationLabel.
                val fullAddress = item.optNullableString("address")
                val cityName = item.optNullableString("city_name")
                val districtName = item.optNullableString("district_name")
                val villageName = item.optNullableString("village_name")
                val priceLabel = item.optString("price_label")
                // Parsed once from the label, and used only when price_min or price_max is missing
                // or not positive.
                val labelPriceRange = priceLabel.priceRangeFromLabel()
                // The photo falls back to self_photo_url, then null. A distance_km of 3.46 becomes
                // "3,5 km", and a missing one gives "Belum diketahui". A rating of 0 or less gives
                // "Baru". Trust scores are clamped to fixed ranges, so a personal score of 70
                // becomes 50. The radius is truncated, so 7.9 gives "7 km", and partnerBirthDate
                // keeps its first ten characters.
                ServiceProvider(
                    id = item.optString("id"),
                    providerSkillId = item.optString("provider_skill_id"),
                    providerProfileId = item.optString("provider_profile_id"),
                    photoUri = item.optString("photo_url").ifBlank { item.optString("self_photo_url") }.ifBlank { null },
                    promotionVideoUri = item.optNullableString("promotion_video_url").toBackendAssetUrlOrNull(),
                    name = item.optString("name"),
                    joinedAt = item.optString("joined_at"),
                    skill = item.optString("skill"),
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
                    partnerKtpPhotoUri = item.optNullableString("ktp_photo_url").toBackendAssetUrlOrNull(),
                    partnerSelfieKtpUri = item.optNullableString("selfie_ktp_url").toBackendAssetUrlOrNull(),
                    sponsorName = item.optNullableString("sponsor_name"),
                    sponsorPhotoUri = item.optNullableString("sponsor_photo_url").toBackendAssetUrlOrNull(),
                    skillTrustScore = item.optInt("skill_trust_score", 0).coerceIn(0, 30),
                    personalTrustScore = item.optInt("personal_trust_score", 0).coerceIn(0, 50),
                    sponsorTrustScore = item.optInt("sponsor_trust_score", 0).coerceIn(0, 10),
                    sponsorDisplayTrustScore = item.optInt("sponsor_display_trust_score", 0).coerceIn(0, 100),
                    tenggoTrustScore = item.optInt("tenggo_trust_score", 0).coerceIn(0, 10),
                    fiveStarOrderTrustScore = item.optInt("five_star_order_trust_score", 0).coerceIn(0, 10),
                    providerCancellationTrustPenalty = item.optInt("provider_cancellation_trust_penalty", 0).coerceAtLeast(0),
                    verified = item.optFlexibleBoolean("is_verified", false),
                    schedule = item.optString("schedule").ifBlank { "Jadwal belum diisi" },
                    phone = item.optString("phone"),
                    serviceRadius = "${item.optDouble("service_radius_km", 5.0).toInt()} km",
                    description = item.optString("description"),
                    location = providerLocationLabel(
                        cityName = cityName,
                        districtName = districtName,
                        villageName = villageName,
                        streetAddress = fullAddress,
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

    private fun JSONArray.toChatMessages(): List<ChatMessage> {
        // Blank image URLs and non-positive offer prices become null, and a missing message_type
        // defaults to "text". The body, complaint fields and offer status read a JSON null as an
        // empty string.
        return (0 until length()).map { index ->
            getJSONObject(index).let { item ->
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

    /**
     * An absent key and a JSON null both give "" instead of the text "null". Every value read this
     * way also passes through cleanLocationPart, including fields such as statuses and ids.
     */
    private fun JSONObject.optNullableString(name: String): String {
        val value = if (isNull(name)) "" else optString(name)
        return value.cleanLocationPart()
    }

    private fun JSONArray.toConversations(currentUserName: String) =
        List(length()) { index ->
            val item = getJSONObject(index)
            // A conversation is provider-side when the server says so, or when its provider name
            // equals the current user's name ignoring case. It is support when flagged, or when
            // conversation_kind is "support". A missing kind and status default to "provider" and
            // "open", and missing message ids to 0.
            val providerName = item.optString("provider_name")
            ChatConversation(
                id = item.optString("id"),
                rawSupportConversationId = item.optNullableString("raw_support_conversation_id"),
                conversationKind = item.optString("conversation_kind", "provider"),
                consumerName = item.optString("consumer_name"),
                consumerPhotoUri = item.optNullableString("consumer_photo_url").takeIf {
                    it.isNotBlank()
                },
                providerProfileId = item.optNullableString("provider_profile_id"),
                providerSkillId = item.optNullableString("provider_skill_id"),
                providerName = providerName,
                providerPhotoUri = item.optNullableString("provider_photo_url").takeIf {
                    it.isNotBlank()
                },
                providerSkill = item.optString("provider_skill"),
                priceLabel = item.optString("price_label").toRupiahDisplay(),
                lastMessage = item.optNullableString("last_message"),
                lastMessageId = item.optLong("last_message_id", 0),
                lastSenderUserId = item.optNullableString("last_sender_user_id"),
                lastSenderEmail = item.optNullableString("last_sender_email"),
                lastReadMessageId = item.optLong("last_read_message_id", 0),
                updatedAt = item.optString("updated_at"),
                status = item.optString("status", "open"),
                isProviderSide = item.optFlexibleBoolean("is_provider_side", false)
                    || providerName.equals(currentUserName, ignoreCase = true),
                isSupport = item.optFlexibleBoolean("is_support", false)
                    || item.optString("conversation_kind") == "support",
                orderId = item.optNullableString("order_id")
            )
        }

    private fun JSONArray.toProviderForms() =
        List(length()) { index ->
            val item = getJSONObject(index)
            // Selected skills come from category_details, or else from the comma-separated skill
            // text; for example "Cuci AC, Servis Kulkas" gives ["Cuci AC", "Servis Kulkas"].
            val selectedSkills = item.optStringArray("category_details").ifEmpty {
                item.optString("skill")
                    .split(",")
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
            }
            // Every listed skill shares the same detail entry.
            val sharedDetail = PartnerSkillDetail(
                categoryId = item.optNullableString("category_id"),
                skillId = item.optNullableString("skill_id"),
                skillLevelClaim = item.optString("skill_level_claim").ifBlank { "new" },
                experienceBucket = item.optString("experience_bucket").ifBlank {
                    "lt_1_year"
                },
                previousWork = item.optNullableString("previous_work"),
                selfDescription = item.optNullableString("skill_description")
                    .ifBlank { item.optNullableString("description") },
                tools = item.optStringArray("tools"),
                priceMin = item.optLong("price_min", 0),
                priceMax = item.optLong("price_max", 0)
            )
            // The service radius is truncated, not rounded: 7.9 gives "7 km", and a missing value
            // gives "5 km". Duplicate skill names collapse into one skillDetails key.
            ProviderProfileForm(
                id = item.optString("id"),
                isProviderActive = item.optFlexibleBoolean("is_active", false),
                photoUri = item.optString("photo_url")
                    .ifBlank { item.optString("self_photo_url") }
                    .takeIf { it.isNotBlank() },
                promotionVideoUri = item.optNullableString("promotion_video_url")
                    .toBackendAssetUrlOrNull(),
                name = item.optString("name"),
                location = item.optNullableString("address"),
                phone = item.optString("phone"),
                provinceId = item.optString("province_id"),
                provinceName = item.optNullableString("province_name"),
                cityId = item.optString("city_id"),
                cityName = item.optNullableString("city_name"),
                districtId = item.optString("district_id"),
                districtName = item.optNullableString("district_name"),
                villageId = item.optString("village_id"),
                villageName = item.optNullableString("village_name"),
                category = item.optString("category"),
                categoryDetails = selectedSkills,
                skill = item.optString("skill").ifBlank {
                    // When skill is blank, it is rebuilt from the selected skills.
                    selectedSkills.joinToString(", ")
                },
                productName = item.optNullableString("product_name"),
                productDescription = item.optNullableString("product_description"),
                price = item.optString("price_label").toRupiahDisplay(),
                serviceRadius = "${item.optDouble("service_radius_km", 5.0).toInt()} km",
                schedule = item.optString("schedule"),
                description = item.optString("description"),
                latitude = item.optDoubleOrNull("latitude"),
                longitude = item.optDoubleOrNull("longitude"),
                requiredDocuments = item.optStringArray("required_documents"),
                certificateDocuments = item.optStringArray("certificate_documents"),
                portfolioImages = item.optStringArray("portfolio_images"),
                acceptedProviderAgreement = item.optFlexibleBoolean("accepted_provider_agreement", false),
                verificationStatus = item.optString("verification_status"),
                selfPhotoUri = item.optString("self_photo_url").takeIf { it.isNotBlank() },
                skillDetails = selectedSkills.associateWith { sharedDetail }
            )
        }

    /**
     * Maps a single partner profile object, so id is always the fixed text
     * "provider-profile". Only the first 10 characters of birth_date are kept, so
     * "1990-05-12T08:00:00Z" becomes "1990-05-12".
     */
    private fun JSONObject.toPartnerProfileForm(): ProviderProfileForm {
        // When schedule_json is absent, weeklySchedule is an empty map. An array value yields the
        // label of its first object, or an empty string when there is none. Any other value is
        // kept as its text.
        val schedule = optJSONObject("schedule_json")
        // Unlike the provider-list mapper, the photo prefers self_photo_url over photo_url, and
        // the name prefers full_name over name. Image paths stay raw here;
        // fetchProviderPersonalProfile replaces them with previews afterwards.
        return ProviderProfileForm(
            id = "provider-profile",
            isProviderActive = optFlexibleBoolean("is_active", false),
            photoUri = optNullableString("self_photo_url")
                .ifBlank { optNullableString("photo_url") }
                .takeIf { it.isNotBlank() },
            name = optNullableString("full_name")
                .ifBlank { optNullableString("name") },
            location = optNullableString("address"),
            phone = optNullableString("phone"),
            provinceId = optNullableString("province_id"),
            provinceName = optNullableString("province_name"),
            cityId = optNullableString("city_id"),
            cityName = optNullableString("city_name"),
            districtId = optNullableString("district_id"),
            districtName = optNullableString("district_name"),
            villageId = optNullableString("village_id"),
            villageName = optNullableString("village_name"),
            latitude = optDoubleOrNull("latitude"),
            longitude = optDoubleOrNull("longitude"),
            nik = optNullableString("nik"),
            birthDate = optNullableString("birth_date").take(10),
            gender = optNullableString("gender"),
            confirmsNoAlcoholOrDrugs = optFlexibleBoolean("confirms_no_alcohol_or_drugs", false),
            confirmsNoTattoos = optFlexibleBoolean("confirms_no_tattoos", false),
            confirmsNoEarringsForMen = optFlexibleBoolean("confirms_no_earrings_for_men", false),
            agreesModestPoliteClothing = optFlexibleBoolean("agrees_modest_polite_clothing", false),
            ktpPhotoUri = optNullableString("ktp_photo_url").takeIf { it.isNotBlank() },
            selfieKtpUri = optNullableString("selfie_ktp_url").takeIf { it.isNotBlank() },
            selfPhotoUri = optNullableString("self_photo_url").takeIf { it.isNotBlank() },
            bankName = optNullableString("bank_name"),
            bankAccountNumber = optNullableString("bank_account_number"),
            bankAccountHolderName = optNullableString("bank_account_holder_name"),
            bankVerified = optFlexibleBoolean("bank_verified", false),
            sponsorCode = optNullableString("sponsor_code"),
            workIntents = optJSONArray("work_intents_json").toStringList(),
            targetIncomeLabel = optNullableString("target_income_label"),
            preferredOrderCategories = optJSONArray("preferred_order_categories_json").toStringList(),
            weeklySchedule = schedule?.keys()?.asSequence()?.associateWith { key ->
                when (val value = schedule.opt(key)) {
                    is JSONArray -> value.optJSONObject(0)?.optString("label").orEmpty()
                    // A JSON null is JSONObject.NULL rather than Kotlin null, so it reaches the
                    // else branch and becomes the text "null".
                    null -> ""
                    else -> value.toString()
                }
            }.orEmpty(),
            verificationStatus = optNullableString("verification_status")
        )
    }

    /**
     * Keeps order and duplicates.
     */
    private fun List<String>.toJsonArray(): JSONArray {
        val array = JSONArray()
        forEach { array.put(it) }
        return array
    }

    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        // Blank entries and literal "null" strings are dropped; optString renders a JSON null as
        // that text.
        return List(length()) { index -> optString(index) }
            .filter { value -> value.isNotBlank() && value != "null" }
    }

    // Accepts either a real JSON array or a string holding one.
    private fun JSONObject.optStringArray(name: String): List<String> {
        optJSONArray(name)?.let { return it.toStringList() }
        val raw = optNullableString(name)
        if (raw.isBlank()) return emptyList()
        // Example: a string holding ["a","","b"] gives a and b, while unparseable text gives an
        // empty list instead of an error.
        return runCatching { JSONArray(raw).toStringList() }.getOrDefault(emptyList())
    }

    private fun JSONArray.toAffiliateDownlines() =
        List(length()) { index ->
            val row = getJSONObject(index)
            // level defaults to 1, and the photo prefers self_photo_url over photo_url.
            AffiliateDownline(
                userId = row.optString("user_id"),
                name = row.optString("name"),
                email = row.optString("email"),
                photoUri = row.optString("self_photo_url")
                    .ifBlank { row.optString("photo_url") }
                    .takeIf { it.isNotBlank() },
                level = row.optInt("level", 1),
                parentName = row.optString("parent_name"),
                grossRevenue = row.optLong("gross_revenue", 0),
                commissionFromUser = row.optLong("commission_from_user", 0)
            )
        }

    /**
     * Matches one of three fixed complaint prefixes at the start of any line, ignoring case,
     * together with the surrounding whitespace. The middle prefix needs a run of digits, as in
     * "Konfirmasi klaim kompensasi dari provider 12: ".
     */
    private val MACHINE_GENERATED_COMPLAINT_PREFIX = Regex(
        "^\\s*(Laporan pelanggan:|Konfirmasi klaim kompensasi dari provider \\d+:|Konfirmasi kegagalan booking:)\\s*",
        setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)
    )

    // The message, else the detail, of an error body; null when neither is there.
    private fun extractError(response: String): String? = runCatching { JSONObject(response) }.getOrNull()
        ?.let { it.optNullableString("message").ifBlank { it.optNullableString("detail") } }
        ?.ifBlank { null }

    /**
     * Array-returning GET with 20-second timeouts. Unlike getJson, a failure throws IOException
     * carrying the error-body message, or "Permintaan gagal." when there is none. A success body
     * must be a top-level JSON array.
     */
    @Throws(IOException::class, JSONException::class)
    private fun httpGetArray(endpoint: String, token: String?): JSONArray {
        val connection = URL("$BASE_URL$endpoint").openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 20000
        connection.readTimeout = 20000
        connection.setRequestProperty("Accept", "application/json")
        if (!token.isNullOrBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $token")
        }

        val status = connection.responseCode
        val response = if (status in 200..299) {
            connection.inputStream.bufferedReader().use { it.readText() }
        } else {
            connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
        }

        if (status !in 200..299) {
            throw IOException(extractError(response) ?: "Permintaan gagal.")
        }

        return JSONArray(response)
    }

    private fun JSONArray.toServiceOrders(): List<ServiceOrder> {
        return List(length()) { index ->
            val item = getJSONObject(index)
            // Example: requested_date "2026-12-17" and requested_time "10:30:00" display as "17
            // Desember 2026" and "10.30". A rating of 0 becomes null. Photo lists fall back to the
            // single URL when the array is empty and are capped at three. Unknown statuses become
            // WAITING_PAYMENT.
            ServiceOrder(
                id = item.optString("id"),
                orderNumber = item.optString("order_number"),
                providerId = item.optString("provider_profile_id"),
                providerSkillId = item.optString("provider_skill_id"),
                providerName = item.optString("provider_name"),
                providerSkill = item.optString("provider_skill"),
                providerPhone = item.optString("provider_whatsapp"),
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
                paymentAmount = item.optString("price_label").toRupiahDisplay(),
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
                providerCompletionPhotoUri = item.optString("provider_completion_photo_url").takeIf { it.isNotBlank() },
                providerCompletionPhotoUris = item.optStringArray("provider_completion_photo_urls").ifEmpty {
                    listOfNotNull(item.optString("provider_completion_photo_url").takeIf { it.isNotBlank() })
                }.take(3),
                workStartedAt = item.optNullableString("work_started_at"),
                workFinishedAt = item.optNullableString("work_finished_at"),
                withdrawalStatus = item.optString("withdrawal_status").toWithdrawalStatus(),
                rating = item.optInt("rating", 0).takeIf { it > 0 },
                reviewComment = item.optNullableString("rating_comment"),
                consumerPhotoUri = item.optString("consumer_photo_url").takeIf { it.isNotBlank() },
                providerPhotoUri = item.optString("provider_photo_url").takeIf { it.isNotBlank() },
                reviewPhotoUri = item.optString("rating_photo_url").takeIf { it.isNotBlank() },
                reviewPhotoUris = item.optStringArray("rating_photo_urls").ifEmpty {
                    listOfNotNull(item.optString("rating_photo_url").takeIf { it.isNotBlank() })
                }.take(3),
                createdAt = item.optString("created_at").toEpochMillis()
            )
        }
    }

    // An ISO-8601 timestamp such as "2026-12-17T10:00:00Z" as epoch milliseconds; 0 when unreadable.
    private fun String.toEpochMillis(): Long =
        runCatching { OffsetDateTime.parse(this).toInstant().toEpochMilli() }.getOrDefault(0L)

    // Keeps only digits and dots; falls back to "5" when nothing usable is left.
    private fun String.toKmQuery(): String {
        // Example: "10 km" gives "10", and "abc" leaves nothing and gives "5".
        return filter { it.isDigit() || it == '.' }.ifBlank { "5" }
    }

    private fun String.priceRangeFromLabel(): Pair<Long, Long>? {
        // Digit runs may contain dots as thousands separators, which are removed; "Rp50.000 -
        // Rp150.000" gives 50000 to 150000.
        val prices = Regex("""\d[\d.]*""").findAll(this)
            .map { match -> match.value.filter(Char::isDigit).toLongOrNull() ?: 0L }
            .filter { it > 0 }
            .toList()

        // Fewer than two positive numbers gives null, and any numbers after the second are
        // ignored.
        if (prices.size < 2) return null
        return prices[0] to prices[1]
    }

    private fun String.urlEncode(): String {
        // Form encoding: spaces become "+" and other reserved characters are percent-encoded.
        return URLEncoder.encode(this, "UTF-8")
    }

    private fun String.toBackendDate(): String {
        return runCatching {
            // The input uses Indonesian month names, so "17 Desember 2026" gives "2026-12-17".
            // Text that does not parse is returned unchanged.
            val input = SimpleDateFormat("dd MMMM yyyy", Locale("id", "ID"))
            val output = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            output.format(input.parse(this)!!)
        }.getOrDefault(this)
    }

    private fun String.toBackendTime(): String {
        val normalized = replace(".", ":")
        return when {
            // Example: "10.30" gives "10:30:00", "10:30:15" stays as it is, and "10" has no colon,
            // so it is also unchanged.
            normalized.count { it == ':' } == 1 -> "$normalized:00"
            else -> normalized
        }
    }

    private fun String.toDisplayDate(): String {
        return runCatching {
            val input = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val output = SimpleDateFormat("dd MMMM yyyy", Locale("id", "ID"))
            // Only the first ten characters are parsed, so "2026-12-17T08:00:00Z" gives "17
            // Desember 2026". Unparseable text is returned unchanged.
            output.format(input.parse(take(10))!!)
        }.getOrDefault(this)
    }

    private fun String.toDisplayTime(): String {
        // "10:30:00" gives "10.30".
        return take(5).replace(":", ".")
    }

    private fun String.toOrderStatus(): OrderStatus {
        // "contacted" maps to WAITING_APPROVAL, so parsing never yields WAITING or CONTACTED. An
        // empty or unknown status becomes WAITING_PAYMENT.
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
        // An exhaustive when expression, so a new OrderStatus constant fails to compile until it
        // is mapped. WAITING and CONTACTED share backend values with WAITING_PAYMENT and
        // WAITING_APPROVAL, so after a round trip they come back as those.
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
        // Only the exact string "success" maps to SUCCESS; anything else, including a blank value,
        // is NONE.
        return when (this) {
            "success" -> WithdrawalStatus.SUCCESS
            else -> WithdrawalStatus.NONE
        }
    }

    private fun JSONObject.toPaymentInvoice(): PaymentInvoice {
        // Reads from the object it is called on; each caller decides whether that is the root or
        // "data".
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
