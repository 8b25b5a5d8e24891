package com.teldedex.app.data

import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderBalance
import com.teldedex.app.model.ReferralBalanceDetail
import com.teldedex.app.model.ReferralTransaction
import com.teldedex.app.model.ReferralUser
import org.json.JSONArray
import org.json.JSONObject

object BackendApi {
    private const val BASE_URL = "https://api.marketplace.example"
    private const val REGION_URL = "https://www.emsifa.com/api-wilayah-indonesia/api"

    fun loginWithGoogle(idToken: String): ConsumerProfile {
        val json = postJson(
            path = "/auth/google",
            body = JSONObject().put("id_token", idToken)
        )
        // getString throws JSONException if the response has no token. Login fails instead of
        // returning a profile without a token.
        val token = json.getString("token")
        return toConsumerProfile(json, token)
    }

    fun requestConsumerPhoneOtp(phone: String): String {
        val json = postJson(
            path = "/auth/phone/request-otp",
            body = JSONObject().put("phone", phone)
        )
        return json.optString("phone")
    }

    fun verifyConsumerPhoneOtp(phone: String, otp: String): PhoneOtpVerificationResult {
        val json = postJson(
            path = "/auth/phone/verify-otp",
            body = JSONObject()
                .put("phone", phone)
                .put("otp", otp)
        )
        val token = json.optString("token")
        // The server either logs in an existing account, sending a non-blank token and a user
        // object, or only confirms the phone. In the second case the caller must finish with
        // registerWithPhone using the same phone and OTP.
        return if (!token.isNullOrBlank() && json.has("user")) {
            PhoneOtpVerificationResult.LoggedIn(toConsumerProfile(json, token))
        } else {
            PhoneOtpVerificationResult.PhoneVerified(json.optString("phone"))
        }
    }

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
        // As with Google login, a missing token makes registration throw.
        val token = json.getString("token")
        return toConsumerProfile(json, token)
    }

    fun fetchMe(token: String): ConsumerProfile = toConsumerProfile(getJson("/me", token), token)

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
        // The parsed response is passed to withProfileFallback together with the submitted
        // profile. The call keeps the token it was sent with.
        return withProfileFallback(toConsumerProfile(json, profile.backendToken), profile)
    }

    fun lookupConsumerReferralCode(token: String, referralCode: String): ConsumerReferralLookup {
        // The code is trimmed and URL-encoded so it stays a single path segment. For example, " AB
        // C " becomes "AB%20C" or "AB+C", depending on urlEncode.
        val json = getJson("/me/referral-code/${urlEncode(referralCode.trim())}", token)
        // The payload may be wrapped in "data" or sit at the top level. Both are accepted.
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
        // The fixed text is shown only when the server sends no message or a blank one. The other
        // message fallbacks below work the same way.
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
        // Prefers the phone number the server returns and falls back to the submitted one when it
        // is absent or blank.
        return json.optString("phone").ifBlank { phone }
    }

    fun sendAccountDeletionOtp(token: String): String {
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

    fun deleteMyAccount(token: String): String =
        deleteJson("/me/account", token).optString("message").ifBlank { "Akun berhasil dinonaktifkan." }

    fun fetchProviderBalance(token: String): ProviderBalance {
        val json = getJson("/provider/balance", token)
        val data = json.optJSONObject("data") ?: json
        return ProviderBalance(
            providerAvailableBalance = data.optLong("provider_available_balance", data.optLong("available_balance", 0L)),
            providerHeldBalance = data.optLong("provider_held_balance", 0L),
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
     * No scope is sent for a plain provider withdrawal.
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
        val balance = ProviderBalance(
            providerAvailableBalance = data.optLong("provider_available_balance", 0L),
            providerHeldBalance = data.optLong("provider_held_balance", 0L),
            serviceIncome = data.optLong("service_income", 0L),
            referralAvailableBalance = data.optLong("referral_available_balance", 0L),
            referralHeldBalance = data.optLong("referral_held_balance", 0L),
            sponsorCommission = data.optLong("sponsor_commission", 0L),
            consumerReferralCommission = data.optLong("consumer_referral_commission", 0L),
            pendingWithdrawal = data.optLong("pending_withdrawal", 0L),
            minWithdrawAmount = data.optLong("min_withdraw_amount", 100000L)
        )
        val array = data.optJSONArray("transactions") ?: JSONArray()
        // This parser is shared by transactions and provider_transactions. Missing numbers become
        // 0 and missing flags become false.
        fun parseTx(item: org.json.JSONObject): ReferralTransaction {
            return ReferralTransaction(
                id = item.optString("id"),
                sourceType = item.optString("source_type"),
                status = item.optString("status"),
                amount = item.optLong("amount", 0L),
                commissionRate = if (item.isNull("commission_rate")) null else item.optDouble("commission_rate"),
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
        // getJSONObject throws JSONException if an array element is not an object, so one
        // malformed entry fails the whole call.
        val transactions = (0 until array.length()).map { parseTx(array.getJSONObject(it)) }
        // A missing transactions or provider_transactions array gives an empty list, not an error.
        // Both arrays are parsed with the same parseTx.
        val providerArray = data.optJSONArray("provider_transactions") ?: JSONArray()
        val providerTransactions = (0 until providerArray.length()).map { parseTx(providerArray.getJSONObject(it)) }
        return ReferralBalanceDetail(
            balance = balance,
            isActiveSponsor = data.optBoolean("is_active_sponsor", false),
            bankReady = data.optFlexibleBoolean("bank_ready", false),
            bankName = data.optString("bank_name"),
            bankAccountNumber = data.optString("bank_account_number"),
            bankAccountHolderName = data.optString("bank_account_holder_name"),
            totalReferralIncome = data.optLong("total_referral_income", 0L),
            totalReferralWithdrawal = data.optLong("total_referral_withdrawal", 0L),
            totalProviderWithdrawal = data.optLong("total_provider_withdrawal", 0L),
            providerTransactions = providerTransactions,
            transactions = transactions
        )
    }

    fun fetchReferralUsers(token: String): List<ReferralUser> {
        val json = getJson("/affiliate/referrals", token)
        // Referrals are read only from data.referrals, with no fallback to the top level. Any
        // other shape gives an empty list.
        val array = json.optJSONObject("data")?.optJSONArray("referrals") ?: JSONArray()
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            ReferralUser(
                id = item.optString("user_id"),
                name = item.optString("name"),
                activeStatus = item.optString("status").ifBlank { "Pengguna" },
                orderCount = item.optInt("order_count", 0),
                lastTransactionAt = item.optString("last_transaction_at")
            )
        }
    }

    /**
     * Uses the same endpoint as provider withdrawal. Only the scope field, "referral" here,
     * selects which balance is drawn.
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
     * The scope "combined" asks the same endpoint to draw from the combined balance.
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
}
