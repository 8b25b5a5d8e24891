package com.teldedex.app.data

import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.model.isProductServiceCategory
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class BackendApi {
    fun fetchProvinces(): List<RegionOption> =
        fetchRegionOptions("https://www.emsifa.com/api-wilayah-indonesia/api/provinces.json")

    fun fetchServiceCategories(): List<ServiceCategory> {
        // A reply without a "data" array yields an empty list rather than an error.
        val data = getJson("/service-categories").optJSONArray("data") ?: return emptyList()
        return buildList {
            for (index in 0 until data.length()) {
                val item = data.getJSONObject(index)
                val detailsJson = item.optJSONArray("details")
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
            .sortedBy { it.slotNumber }
            .take(3)
    }

    fun resolveServiceIntent(text: String): AiServiceIntent {
        val response = postJson("/ai/service-intent", JSONObject().put("text", text))
        // Accepts the intent either wrapped in "data" or at the top level.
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

    /**
     * The ID is placed directly into the URL path.
     */
    fun fetchCities(provinceId: String): List<RegionOption> =
        fetchRegionOptions("https://www.emsifa.com/api-wilayah-indonesia/api/regencies/$provinceId.json")

    fun fetchDistricts(cityId: String): List<RegionOption> =
        fetchRegionOptions("https://www.emsifa.com/api-wilayah-indonesia/api/districts/$cityId.json")

    fun fetchVillages(districtId: String): List<RegionOption> =
        fetchRegionOptions("https://www.emsifa.com/api-wilayah-indonesia/api/villages/$districtId.json")

    private fun getJson(path: String, token: String? = null): JSONObject {
        val connection = (URL("https://api.app-backend.example$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 30_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
        }

        val response = readResponse(connection)
        val json = parseJsonResponse(response, connection.responseCode)
        // The body is parsed before the status check so that a non-2xx reply can surface the
        // server's "message"; when that is blank, the text becomes "API error <code>".
        if (connection.responseCode !in 200..299) throw IllegalStateException(json.optString("message").ifBlank { "API error ${connection.responseCode}" })
        return json
    }

    private fun ProviderProfileForm.toJson(): JSONObject {
        val firstCategory = categoryDetails.firstOrNull()
        // Uses the details of the first listed category, or else whichever skill detail the map
        // yields first.
        val detail = firstCategory?.let { skillDetails[it] } ?: skillDetails.values.firstOrNull()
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
        // Prefers the first category's price, then the first positive price in any detail, then 0.
        val priceMin = firstDetail?.priceMin?.takeIf { it > 0 }
            ?: skillDetails.values.firstOrNull { it.priceMin > 0 }?.priceMin
            ?: 0L
        val priceMax = firstDetail?.priceMax?.takeIf { it > 0 }
            ?: skillDetails.values.firstOrNull { it.priceMax > 0 }?.priceMax
            ?: 0L
        // A range label is built only when both bounds are positive; with comma grouping, 50000
        // and 150000 give "Rp50.000-Rp150.000". Otherwise the free-text price is kept.
        val legacyPrice = if (priceMin > 0 && priceMax > 0) {
            "${priceMin.toRupiahLabel()}-${priceMax.toRupiahLabel()}"
        } else {
            price
        }
        val legacyDescription = firstDetail?.selfDescription?.takeIf { it.isNotBlank() }
            ?: skillDetails.values.firstOrNull { it.selfDescription.isNotBlank() }?.selfDescription
            ?: description
        // Product categories name the product, then the skill, then the first detail; other
        // categories list every detail name.
        val legacySkill = if (isProductServiceCategory(category)) {
            productName.ifBlank { skill.ifBlank { categoryDetails.firstOrNull().orEmpty() } }
        } else {
            categoryDetails.joinToString(", ").ifBlank { skill }
        }
        // The result is always active, with an empty schedule and no per-skill details.
        return copy(
            isProviderActive = true,
            skill = legacySkill,
            price = legacyPrice,
            schedule = "",
            description = legacyDescription,
            skillDetails = emptyMap()
        )
    }

    private fun Long.toRupiahLabel(): String =
        "Rp${"%,d".format(this).replace(",", ".")}"

    // Data and http URLs are returned as they are; storage paths are fetched as data URLs.
    private fun String.toPartnerUploadPreviewDataUrl(token: String): String? {
        // The literal text "null" counts as absent here, compared case-sensitively.
        if (isBlank() || this == "null") return null
        if (startsWith("data:image", ignoreCase = true)) return this
        if (startsWith("http", ignoreCase = true)) return this
        return fetchPartnerUploadDataUrl(token, this)
    }

    private fun String.toBackendAssetUrlOrNull(): String? {
        // The literal text "null" counts as absent, in any letter case.
        if (isBlank() || equals("null", ignoreCase = true)) return null
        if (startsWith("data:image", ignoreCase = true)) return this
        if (startsWith("http", ignoreCase = true)) return this
        // A path starting with "/" is resolved against the backend host, and a "public/" path sits
        // under /uploads/. Anything else is returned unchanged.
        if (startsWith("/")) return "https://api.app-backend.example$this"
        if (startsWith("public/")) return "https://api.app-backend.example/uploads/$this"
        return this
    }
}
