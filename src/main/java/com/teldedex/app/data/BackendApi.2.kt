package com.teldedex.app.data

import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.model.ServiceProvider
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object BackendApi {
    // Fetches the providers for the customer. We send location (if set), the radius filter
    // ("Semua", a distance, "Kecamatan" or "Kelurahan"), the category and an optional keyword.
    fun fetchProviders(
        profile: ConsumerProfile,
        radius: String,
        category: String,
        query: String
    ): List<ServiceProvider> {
        val params = mutableListOf<String>()
        val hasKeyword = query.isNotBlank()
        if (hasKeyword) {
            params.add("q=${query.urlEncode()}")
        }
        // "Semua" means no category filter, so no parameter is sent.
        if (category != "Semua") {
            params.add("category=${category.urlEncode()}")
        }
        // Any radius other than "Semua", "Kecamatan" or "Kelurahan" is a distance in km.
        val useGeo = radius != "Semua" && radius != "Kecamatan" && radius != "Kelurahan"
        if (useGeo) {
            params.add("radius_km=${radius.toKmQuery().urlEncode()}")
            // Coordinates go out only when both are set, so a distance radius can be sent without
            // lat/lng.
            if (profile.latitude != null && profile.longitude != null) {
                params.add("lat=${profile.latitude}")
                params.add("lng=${profile.longitude}")
            }
        }
        // District/village filters apply whenever the user picked that radius, even with a keyword.
        if (radius == "Kecamatan" && profile.districtName.isNotBlank()) {
            params.add("district=${profile.districtName.urlEncode()}")
        }
        if (radius == "Kelurahan" && profile.villageName.isNotBlank()) {
            params.add("village=${profile.villageName.urlEncode()}")
        }
        // Parameters join in the order added, e.g. keyword "cat" with category "Renovasi" and
        // radius "Semua" gives "/providers?q=cat&category=Renovasi". With no filters the path is
        // just "/providers".
        val query = if (params.isEmpty()) "" else "?" + params.joinToString("&")
        val response = getJson("/providers$query")
        // A response without a "data" array yields an empty list.
        return response.optJSONArray("data")?.toProviderList().orEmpty()
    }

    // Looks up one provider by skill id, falling back to the profile id and then the id.
    // Keeps the given provider when the response holds no usable row.
    fun fetchProviderDetail(provider: ServiceProvider): ServiceProvider {
        // Uses the skill id, then the profile id, then the id, taking the first that is not blank.
        val skillId = provider.providerSkillId.ifBlank { provider.providerProfileId.ifBlank { provider.id } }
        val response = getJson("/providers/${skillId.urlEncode()}")
        // The payload may come wrapped in "data" or bare, so both shapes are accepted.
        val data = response.optJSONObject("data") ?: response
        // Wraps the single object in an array so the list parser can be reused. If it yields no
        // row, the given provider is returned unchanged.
        val rows = JSONArray().apply { put(data) }
        val enriched = rows.toProviderList().firstOrNull()
        return enriched ?: provider
    }

    // Saves the whole partner onboarding and returns the form with the id "partner".
    @Throws(JSONException::class)
    fun saveProviderProfile(form: ProviderProfileForm, token: String): ProviderProfileForm {
        return savePartnerOnboarding(form, token)
    }

    fun saveProviderPersonalProfile(form: ProviderProfileForm, token: String): ProviderProfileForm {
        savePartnerPersonal(form, token)
        savePartnerBank(form, token, saveReferrer = true)
        // The provider role is requested only after the personal and bank data were saved.
        postJson("/partner/me/roles/provider", token, JSONObject())
        return form.copy(id = "provider-profile")
    }

    fun createProviderRegistrationPayment(form: ProviderProfileForm, token: String): PaymentInvoice {
        val body = JSONObject().put("payment_method", form.registrationPaymentMethod.apiValue)
        val payment = postJson("/payment/provider-registration", token, body)
        // The registration fee is not a booking, so bookingId stays empty. The amount defaults to
        // 25_000 and the totals to 0 when the response omits them.
        return PaymentInvoice(
            bookingId = "",
            paymentId = payment.optString("payment_id"),
            invoiceId = payment.optString("invoice_id"),
            invoiceUrl = payment.optString("invoice_url"),
            status = payment.optString("payment_status", "pending"),
            amount = payment.optLong("amount", 25_000L),
            adminFee = 0L,
            gatewayFee = payment.optLong("gateway_fee", 0L),
            totalAmount = payment.optLong("total_amount", 0L)
        )
    }

    fun isFreeProviderRegistrationPromoActive(): Boolean {
        val response = getJson("/promotions")
        val data = response.optJSONObject("data") ?: response
        // Reads false when the flag is absent.
        return data.optFlexibleBoolean("free_provider_registration", false)
    }

    fun fetchProviderRegistrationInfo(token: String): ProviderRegistrationInfo {
        val response = getJson("/payment/provider-registration/me", token)
        val data = response.optJSONObject("data") ?: response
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
        // Falls back to a local success text when the server sends no message.
        return putJson("/partner/me/bank", token, body)
            .optString("message")
            .ifBlank { "Rekening penyedia berhasil disimpan" }
    }

    fun saveSponsorProfile(form: ProviderProfileForm, token: String): ProviderProfileForm {
        savePartnerPersonal(form, token)
        // Sponsors save bank details but never a referrer code.
        savePartnerBank(form, token, saveReferrer = false)
        postJson("/partner/me/roles/sponsor", token, JSONObject())
        // The "pending" status is set locally on the returned form.
        return form.copy(id = "provider-profile", status = "pending")
    }

    fun fetchProviderPersonalProfile(token: String): ProviderProfileForm {
        val response = getJson("/partner/me", token)
        val data = response.optJSONObject("data") ?: response
        // No saved profile yet: start from an empty form.
        if (!data.has("profile") || data.isNull("profile")) {
            return ProviderProfileForm(id = "", status = "")
        }
        // A "profile" value that is not an object is read as an empty object.
        val profile = data.optJSONObject("profile") ?: JSONObject()
        val ktpUrl = profile.optNullableString("ktp_photo_url")
        val selfieUrl = profile.optNullableString("selfie_ktp_url")
        val selfPhotoUrl = profile.optNullableString("self_photo_url")
        // Prefers the preview data URL. If that is null, it uses the raw URL, and a blank URL
        // becomes null.
        return profile.toPartnerProfileForm().copy(
            ktpPhotoUri = ktpUrl.toPartnerUploadPreviewDataUrl(token) ?: ktpUrl?.takeIf { it.isNotBlank() },
            selfieKtpUri = selfieUrl.toPartnerUploadPreviewDataUrl(token) ?: selfieUrl?.takeIf { it.isNotBlank() },
            selfPhotoUri = selfPhotoUrl.toPartnerUploadPreviewDataUrl(token) ?: selfPhotoUrl?.takeIf { it.isNotBlank() }
        )
    }

    fun fetchPartnerRoleStatuses(token: String): PartnerRoleStatuses {
        val response = getJson("/partner/me", token)
        val data = response.optJSONObject("data") ?: response
        val roles = data.optJSONArray("roles")
        // The provider role may be stored as "penyedia", which is checked when "provider" gives a
        // blank status.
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
        savePartnerServiceArea(form, token)
        savePartnerSkills(form, token)
        // Keeps an id that already starts with "partner-"; any other non-numeric id becomes
        // "partner".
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
        // Steps run in sequence with no rollback. If a later call throws, the earlier sections
        // stay saved.
        savePartnerPersonal(form, token)
        savePartnerPreferences(form, token)
        savePartnerSchedule(form, token)
        savePartnerServiceArea(form, token)
        savePartnerBank(form, token, saveReferrer = true)
        savePartnerSkills(form, token)
        return form.copy(id = "partner")
    }

    private fun savePartnerPersonal(form: ProviderProfileForm, token: String) {
        // Each photo is uploaded before the personal PUT, and the returned key is what gets
        // stored. A null URI skips the upload and leaves that field out of the body.
        val ktpKey = form.ktpPhotoUri
            ?.let { uploadPartnerFile(token, "identity", "ktp.jpg", it) }
        val selfieKtpKey = form.selfieKtpUri
            ?.let { uploadPartnerFile(token, "identity", "selfie-ktp.jpg", it) }
        val selfPhotoKey = form.selfPhotoUri
            ?.let { uploadPartnerFile(token, "profile", "foto-diri.jpg", it) }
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
        if (ktpKey != null) body.put("ktp_photo_url", ktpKey)
        if (selfieKtpKey != null) body.put("selfie_ktp_url", selfieKtpKey)
        if (selfPhotoKey != null) body.put("self_photo_url", selfPhotoKey)
        putJson("/partner/me/personal", token, body)
    }

    @Throws(JSONException::class)
    private fun savePartnerPreferences(form: ProviderProfileForm, token: String) {
        val body = JSONObject()
            .put("work_intents", form.workIntents.toJsonArray())
            .put("target_income_label", form.targetIncomeLabel)
            .put("preferred_order_categories", form.preferredOrderCategories.toJsonArray())
        putJson("/partner/me/preferences", token, body)
    }

    @Throws(JSONException::class)
    private fun savePartnerSchedule(form: ProviderProfileForm, token: String) {
        val schedulePayload = JSONObject()
        // Each day maps to a one-element array, e.g. ("Senin", "08.00-17.00") becomes
        // {"Senin":[{"label":"08.00-17.00"}]}.
        form.weeklySchedule.forEach { (day, hours) ->
            schedulePayload.put(day, JSONArray().put(JSONObject().put("label", hours)))
        }
        val body = JSONObject().put("schedule", schedulePayload)
        putJson("/partner/me/schedule", token, body)
    }

    private fun savePartnerServiceArea(form: ProviderProfileForm, token: String) {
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
        // The referral code is trimmed, and a blank code is still sent as an empty string.
        if (saveReferrer) {
            putJson(
                "/partner/me/referrer",
                token,
                JSONObject().put("referral_code", form.sponsorCode.trim())
            )
        }
    }
}
