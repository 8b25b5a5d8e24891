package com.teldedex.app.model

/**
 * Removes the space after "Rp" wherever toRupiahText emits "Rp ".
 */
internal fun Long.toCompactRupiahText(): String = toRupiahText().replace("Rp ", "Rp")

fun String.isProductServiceCategory(): Boolean = trim().equals("UMKM", ignoreCase = true)

fun providerLocationLabel(
    cityName: String,
    districtName: String,
    villageName: String,
    streetAddress: String,
    latitude: Double?,
    longitude: Double?,
): String {
    val area = listOf(cityName, districtName, villageName, streetAddress)
        .map { it.cleanLocationPart() }
        .filter { it.isNotBlank() }
        .distinctBy { it.lowercase() }
        .joinToString(", ")

    return when {
        area.isNotBlank() -> area
        // Coordinates appear only when every text part is blank. The default locale may render the
        // decimal separator as a comma.
        latitude != null && longitude != null -> "%.5f, %.5f".format(latitude, longitude)
        else -> ""
    }
}

fun String.cleanLocationPart(): String {
    val value = trim()
    // The literal texts "null" and "undefined" count as empty.
    return if (value.isBlank() || value.equals("null", ignoreCase = true) || value.equals("undefined", ignoreCase = true)) {
        ""
    } else {
        value
    }
}
