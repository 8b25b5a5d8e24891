package com.teldedex.app.data

import com.teldedex.app.model.AffiliateDownline
import com.teldedex.app.model.ChatConversation
import com.teldedex.app.model.PartnerSkillDetail
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.ui.toRupiahDisplay
import org.json.JSONArray
import org.json.JSONObject

object BackendApi {
    /**
     * A row counts as provider-side when the backend flags it or when its provider name matches
     * currentUserName, ignoring case. It counts as support when flagged or when conversation_kind
     * is "support". Missing message ids read as 0, a missing kind as "provider" and a missing
     * status as "open". A row that is not an object makes getJSONObject throw.
     */
    private fun JSONArray.toConversations(currentUserName: String) =
        List(length()) { index ->
            val item = getJSONObject(index)
            val providerName = item.optString("provider_name")
            ChatConversation(
                id = item.optString("id"),
                rawSupportConversationId = item.optNullableString("raw_support_conversation_id"),
                conversationKind = item.optString("conversation_kind", "provider"),
                consumerName = item.optString("consumer_name"),
                consumerPhotoUrl = item.optNullableString("consumer_photo_url").takeIf {
                    // Blank photo URLs are stored as null, the same as absent ones.
                    !it.isNullOrBlank()
                },
                providerProfileId = item.optNullableString("provider_profile_id"),
                providerSkillId = item.optNullableString("provider_skill_id"),
                providerName = providerName,
                providerPhotoUrl = item.optNullableString("provider_photo_url").takeIf {
                    !it.isNullOrBlank()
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

    /**
     * Each array row becomes one form. Text fields missing from the row read as empty strings, and
     * missing prices as 0.
     */
    private fun JSONArray.toProviderForms() =
        List(length()) { index ->
            val item = getJSONObject(index)
            // category_details wins. Only when it yields nothing is the comma-separated skill text
            // split, trimmed and stripped of blanks, so "Cleaning, , Plumbing" gives [Cleaning,
            // Plumbing].
            val selectedSkills = item.optStringArray("category_details").ifEmpty {
                item.optString("skill")
                    .split(",")
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
            }
            // Every listed skill shares the same detail entry.
            val sharedDetail = PartnerSkillDetail(
                categoryName = item.optNullableString("category_id"),
                skillName = item.optNullableString("skill_id"),
                skillLevel = item.optString("skill_level_claim").ifBlank { "new" },
                yearsOfExperience = item.optString("experience_bucket").ifBlank {
                    "lt_1_year"
                },
                previousWork = item.optNullableString("previous_work"),
                description = item.optNullableString("skill_description")
                    .ifBlank { item.optNullableString("description") },
                toolsUsed = item.optStringArray("tools"),
                priceMin = item.optLong("price_min", 0),
                priceMax = item.optLong("price_max", 0)
            )
            // The service radius is truncated, not rounded: 7.9 gives "7 km", and a missing value
            // gives "5 km". Duplicate skill names collapse into one skillProfiles key.
            ProviderProfileForm(
                backendId = item.optString("id"),
                isActive = item.optFlexibleBoolean("is_active", false),
                photoUrl = item.optString("photo_url")
                    .ifBlank { item.optString("self_photo_url") }
                    .takeIf { it.isNotBlank() },
                promotionVideoUrl = item.optNullableString("promotion_video_url")
                    .toBackendAssetUrlOrNull(),
                fullName = item.optString("name"),
                address = item.optNullableString("address"),
                phoneNumber = item.optString("phone"),
                provinceId = item.optString("province_id"),
                provinceName = item.optNullableString("province_name"),
                cityId = item.optString("city_id"),
                cityName = item.optNullableString("city_name"),
                districtId = item.optString("district_id"),
                districtName = item.optNullableString("district_name"),
                villageId = item.optString("village_id"),
                villageName = item.optNullableString("village_name"),
                category = item.optString("category"),
                selectedSkills = selectedSkills,
                customSkill = item.optString("skill").ifBlank {
                    // A blank skill string is rebuilt from the selected skills, so [Cleaning,
                    // Plumbing] gives "Cleaning, Plumbing".
                    selectedSkills.joinToString(", ")
                },
                productName = item.optNullableString("product_name"),
                productDescription = item.optNullableString("product_description"),
                priceLabel = item.optString("price_label").toRupiahDisplay(),
                serviceRadiusLabel = "${item.optDouble("service_radius_km", 5.0).toInt()} km",
                scheduleLabel = item.optString("schedule"),
                description = item.optString("description"),
                latitude = item.optDoubleOrNull("latitude"),
                longitude = item.optDoubleOrNull("longitude"),
                requiredDocumentNames = item.optStringArray("required_documents"),
                certificateDocumentNames = item.optStringArray("certificate_documents"),
                portfolioImageNames = item.optStringArray("portfolio_images"),
                providerAgreementAccepted = item.optFlexibleBoolean("accepted_provider_agreement", false),
                verificationStatus = item.optString("verification_status"),
                partnerSelfPhotoUrl = item.optString("self_photo_url").takeIf { it.isNotBlank() },
                skillProfiles = selectedSkills.associateWith { sharedDetail }
            )
        }

    /**
     * Maps a single partner profile object, so backendId is always the fixed text
     * "provider-profile". Only the first 10 characters of birth_date are kept, so
     * "1990-05-12T08:00:00Z" becomes "1990-05-12".
     */
    private fun JSONObject.toPartnerProfileForm(): ProviderProfileForm {
        // When schedule_json is absent, partnerSchedule is an empty map. An array value yields the
        // label of its first object, or an empty string when there is none. Any other value is
        // kept as its text.
        val schedule = optJSONObject("schedule_json")
        return ProviderProfileForm(
            backendId = "provider-profile",
            isActive = optFlexibleBoolean("is_active", false),
            photoUrl = optNullableString("self_photo_url")
                .ifBlank { optNullableString("photo_url") }
                .takeIf { it.isNotBlank() },
            fullName = optNullableString("full_name")
                .ifBlank { optNullableString("name") },
            address = optNullableString("address"),
            phoneNumber = optNullableString("phone"),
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
            partnerKtpNumber = optNullableString("nik"),
            partnerBirthDate = optNullableString("birth_date").take(10),
            partnerGender = optNullableString("gender"),
            confirmsNoAlcoholOrDrugs = optFlexibleBoolean("confirms_no_alcohol_or_drugs", false),
            confirmsNoTattoos = optFlexibleBoolean("confirms_no_tattoos", false),
            confirmsNoEarringsForMen = optFlexibleBoolean("confirms_no_earrings_for_men", false),
            agreesModestPoliteClothing = optFlexibleBoolean("agrees_modest_polite_clothing", false),
            partnerKtpPhotoUrl = optNullableString("ktp_photo_url").takeIf { it.isNotBlank() },
            partnerSelfieKtpUrl = optNullableString("selfie_ktp_url").takeIf { it.isNotBlank() },
            partnerSelfPhotoUrl = optNullableString("self_photo_url").takeIf { it.isNotBlank() },
            partnerBankName = optNullableString("bank_name"),
            partnerBankAccountNumber = optNullableString("bank_account_number"),
            partnerBankAccountHolderName = optNullableString("bank_account_holder_name"),
            partnerBankVerified = optFlexibleBoolean("bank_verified", false),
            sponsorCode = optNullableString("sponsor_code"),
            partnerWorkIntents = optJSONArray("work_intents_json").toStringList(),
            partnerTargetIncomeLabel = optNullableString("target_income_label"),
            partnerPreferredOrderCategories = optJSONArray("preferred_order_categories_json").toStringList(),
            partnerSchedule = schedule?.keys()?.asSequence()?.associateWith { key ->
                when (val value = schedule.opt(key)) {
                    is JSONArray -> value.optJSONObject(0)?.optString("label").orEmpty()
                    null -> ""
                    else -> value.toString()
                }
            }.orEmpty(),
            verificationStatus = optNullableString("verification_status")
        )
    }

    private fun List<String>.toJsonArray(): JSONArray {
        val array = JSONArray()
        forEach { array.put(it) }
        return array
    }

    /**
     * A null array gives an empty list. Blank entries and entries that read as the text "null" are
     * dropped, so the result never holds them.
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return List(length()) { index -> optString(index) }
            .filter { value -> value.isNotBlank() && value != "null" }
    }

    // Accepts either a real JSON array or a string holding one.
    private fun JSONObject.optStringArray(name: String): List<String> {
        optJSONArray(name)?.let { return it.toStringList() }
        val raw = optNullableString(name)
        if (raw.isNullOrBlank()) return emptyList()
        // A string that does not parse as a JSON array yields an empty list instead of throwing.
        // For example, "[\"a\",\"b\"]" gives [a, b] and "a,b" gives [].
        return runCatching { JSONArray(raw).toStringList() }.getOrDefault(emptyList())
    }

    /**
     * A missing level defaults to 1, and missing revenue or commission amounts default to 0.
     */
    private fun JSONArray.toAffiliateDownlines() =
        List(length()) { index ->
            val row = getJSONObject(index)
            AffiliateDownline(
                userId = row.optString("user_id"),
                name = row.optString("name"),
                email = row.optString("email"),
                photoUrl = row.optString("self_photo_url")
                    .ifBlank { row.optString("photo_url") }
                    .takeIf { it.isNotBlank() },
                level = row.optInt("level", 1),
                parentName = row.optString("parent_name"),
                grossRevenue = row.optLong("gross_revenue", 0),
                commissionFromUser = row.optLong("commission_from_user", 0)
            )
        }

}
