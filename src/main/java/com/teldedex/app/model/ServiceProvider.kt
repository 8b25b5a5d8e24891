/*
 * Defines a service provider record and the top-level helpers that turn its raw fields into
 * display text. cleanLocationPart cleans each location part, providerLocationLabel merges the
 * parts, and displayLocation falls back to the distance text when the merge yields nothing. Price
 * ranges use compact Rupiah text built from toRupiahText, and the trust point combines clamped
 * score components. isProductServiceCategory decides whether the product name and description take
 * precedence over the skill text.
 */
package com.teldedex.app.model

/**
 * Removes the space after "Rp" in toRupiahText's output so that price ranges stay short.
 */
internal fun Long.toCompactRupiahText(): String = toRupiahText().replace("Rp ", "Rp")

fun String.isProductServiceCategory(): Boolean = trim().equals("UMKM", ignoreCase = true)

/**
 * The JvmName keeps this plain function and the String extension from clashing, since both compile
 * to a static method that takes one String.
 */
@JvmName("isProductServiceCategoryOf") fun isProductServiceCategory(category: String): Boolean = category.isProductServiceCategory()

fun providerLocationLabel(
    cityName: String,
    districtName: String,
    villageName: String,
    streetAddress: String,
    latitude: Double?,
    longitude: Double?,
): String {
    // Example: "Bandung", " bandung ", "null" and "Jl. Merdeka" are cleaned and deduplicated
    // case-insensitively to "Bandung, Jl. Merdeka", with the first spelling kept.
    val area = listOf(cityName, districtName, villageName, streetAddress)
        .map { it.cleanLocationPart() }
        .filter { it.isNotBlank() }
        .distinctBy { it.lowercase() }
        .joinToString(", ")

    return when {
        area.isNotBlank() -> area
        // Coordinates are used only when no area text survives and both values are present; -6.2
        // and 106.816666 give "-6.20000, 106.81667".
        latitude != null && longitude != null -> "%.5f, %.5f".format(latitude, longitude)
        else -> ""
    }
}

/**
 * Renamed on the JVM to avoid the same clash as isProductServiceCategoryOf.
 */
@JvmName("cleanLocationPartOf") fun cleanLocationPart(value: String): String = value.cleanLocationPart()

fun String.cleanLocationPart(): String {
    val value = trim()
    // Blank input and the literal texts "null" or "undefined", in any letter case, all count as
    // empty.
    return if (value.isBlank() || value.equals("null", ignoreCase = true) || value.equals("undefined", ignoreCase = true)) {
        ""
    } else {
        value
    }
}

/**
 * Many fields default to empty, zero or null, and the derived getters below treat blank strings
 * and non-positive prices as absent.
 */
data class ServiceProvider(
    val id: String,
    val providerSkillId: String = "",
    val providerProfileId: String = "",
    val photoUri: String? = null,
    val promotionVideoUri: String? = null,
    val name: String,
    val joinedAt: String? = null,
    val skill: String,
    val productName: String = "",
    val productDescription: String = "",
    val category: String,
    val categoryDetails: List<String> = emptyList(),
    val distance: String,
    val rating: String,
    val completedJobs: Int,
    val price: String,
    val priceMin: Long = 0L,
    val priceMax: Long = 0L,
    val skillLevelClaim: String = "",
    val experienceBucket: String = "",
    val previousWork: String = "",
    val skillDescription: String = "",
    val tools: List<String> = emptyList(),
    val partnerVerificationStatus: String = "",
    val partnerNik: String = "",
    val partnerFullName: String = "",
    val partnerBirthDate: String = "",
    val partnerIdentityAddress: String = "",
    val guaranteeActive: Boolean = false,
    val partnerKtpPhotoUri: String? = null,
    val partnerSelfieKtpUri: String? = null,
    val sponsorName: String = "",
    val sponsorPhotoUri: String? = null,
    val skillTrustScore: Int = 0,
    val personalTrustScore: Int = 0,
    val sponsorTrustScore: Int = 0,
    val sponsorDisplayTrustScore: Int = 0,
    val tenggoTrustScore: Int = 0,
    val fiveStarOrderTrustScore: Int = 0,
    val providerCancellationTrustPenalty: Int = 0,
    val verified: Boolean,
    val schedule: String,
    val phone: String,
    val serviceRadius: String,
    val description: String,
    val location: String,
    val provinceName: String = "",
    val cityName: String = "",
    val districtName: String = "",
    val villageName: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val requiredDocuments: List<String> = emptyList(),
    val certificateDocuments: List<String> = emptyList(),
    val portfolioImages: List<String> = emptyList()
) {
    // Falls back to the cleaned distance text when there are no area parts and no full coordinate
    // pair.
    val displayLocation: String
        get() = providerLocationLabel(
            cityName,
            districtName,
            villageName,
            location,
            latitude,
            longitude
        ).ifBlank { cleanLocationPart(distance) }

    // Both bounds must be positive; a priceMin of 50000 with a priceMax of 0 shows the free-form
    // price instead.
    val displayPriceRange: String
        get() = if (priceMin > 0L && priceMax > 0L) {
            "Harga ${priceMin.toCompactRupiahText()} - ${priceMax.toCompactRupiahText()}"
        } else {
            price
        }

    val shortPriceRange: String
        get() = if (priceMin > 0L && priceMax > 0L) {
            "${priceMin.toCompactRupiahText()} - ${priceMax.toCompactRupiahText()}"
        } else {
            price
        }

    // With a completed five-star order the score starts from full points minus cancellation penalties;
    // otherwise it is the capped sum of the individual trust components.
    val totalTrustPoint: Int
        get() {
            val hasCompletedFiveStarOrder = completedJobs >= 1 && fiveStarOrderTrustScore > 0
            if (hasCompletedFiveStarOrder) {
                // A penalty of 15 gives 85; a negative penalty is treated as 0, and a penalty
                // above 100 floors the score at 0.
                return 100
                    .minus(providerCancellationTrustPenalty.coerceAtLeast(0))
                    .coerceIn(0, 100)
            }

            // fiveStarOrderTrustScore still adds up to 10 here when completedJobs is 0.
            val totalScore = personalTrustScore.coerceIn(0, 50) +
                skillTrustScore.coerceIn(0, 30) +
                sponsorTrustScore.coerceIn(0, 10) +
                tenggoTrustScore.coerceIn(0, 10) +
                fiveStarOrderTrustScore.coerceIn(0, 10)
            // The caps sum to 110, so components that are all at or above their caps give 110,
            // which is reported as 100.
            return totalScore.coerceIn(0, 100)
        }

    val displayTrustLabel: String
        get() = "Trust Point $totalTrustPoint"

    val displayTrustedLabel: String
        get() = displayTrustLabel

    val sponsorTrustedLabel: String
        get() = "Trust Point ${sponsorDisplayTrustScore.coerceIn(0, 100)}"

    val isPartnerIdentityVerified: Boolean
        get() = partnerVerificationStatus.equals("verified", ignoreCase = true)

    val isProductService: Boolean
        get() = isProductServiceCategory(category)

    val displayServiceTitle: String
        get() = when {
            // The product name replaces the skill only for product categories, and only when it is
            // not blank.
            isProductService && productName.isNotBlank() -> productName
            else -> skill
        }

    val displayServiceDescription: String
        get() = when {
            // Order of preference: the product description (for product categories only), then
            // description, then skillDescription.
            isProductService && productDescription.isNotBlank() -> productDescription
            isProductService && description.isNotBlank() -> description
            description.isNotBlank() -> description
            else -> skillDescription
        }
}
