/*
 * Filters a provider list by category, search text and distance radius, then sorts it nearest
 * first, and formats a provider's distance for display. When the provider and the user both have
 * coordinates, distance is the great-circle distance between them. Otherwise it is parsed from the
 * provider's distance text, such as "1,5 km" or "800 m". Text that cannot be parsed becomes
 * Double.MAX_VALUE, so those providers sort last.
 */
package com.teldedex.app.ui

import com.teldedex.app.model.ServiceProvider
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

fun filterAndSortProviders(
    providers: List<ServiceProvider>,
    query: String,
    category: String,
    radius: String,
    userLatitude: Double? = null,
    userLongitude: Double? = null,
    userDistrictName: String = ""
): List<ServiceProvider> {
    val normalizedQuery = query.trim().lowercase()
    // Parsed the same way as provider distances, so "5 km" gives 5.0, while "Kecamatan" or any
    // other unparseable radius gives Double.MAX_VALUE.
    val radiusKm = radius.toKilometers()

    return providers
        .filter { category == "Semua" || it.category.matchesServiceCategory(category) }
        .filter { provider ->
            if (normalizedQuery.isBlank()) return@filter true
            // A query matches when it is a substring of any of these four fields, ignoring case; a
            // blank query keeps every provider.
            listOf(provider.name, provider.skill, provider.category, provider.location)
                .any { it.lowercase().contains(normalizedQuery) }
        }
        .filter { provider ->
            val sameDistrict = userDistrictName.isNotBlank() &&
                provider.districtName.equals(userDistrictName, ignoreCase = true)
            // Providers in the user's district or marked "Lokasi kamu" pass whatever the radius,
            // and with "Kecamatan" they are the only ones that pass.
            val trustedSelfDistance = provider.distance == "Lokasi kamu"
            sameDistrict || trustedSelfDistance || run {
                if (radius == "Kecamatan") return@run false

                val realDistanceKm = provider.distanceFrom(userLatitude, userLongitude)
                // A provider with neither coordinates nor a known distance is kept only while the
                // user's own location is missing.
                if (realDistanceKm == null && provider.distance == "Belum diketahui") {
                    userLatitude == null || userLongitude == null
                } else {
                    (realDistanceKm ?: provider.distance.toKilometers()) <= radiusKm
                }
            }
        }
        .sortedBy { provider ->
            if (provider.distance == "Lokasi kamu") 0.0
            else provider.distanceFrom(userLatitude, userLongitude) ?: provider.distance.toKilometers()
        }
}

/**
 * Gives the plain function its own JVM name, since it and the extension below would both compile
 * to a static method taking two Strings.
 */
@JvmName("matchesServiceCategoryOf") fun matchesServiceCategory(value: String, other: String): Boolean = value.matchesServiceCategory(other)

fun String.matchesServiceCategory(other: String): Boolean =
    normalizedServiceCategory() == other.normalizedServiceCategory()

/**
 * Maps "rumah" to "rumah tangga", so "  Rumah " matches the category "Rumah Tangga".
 */
private fun String.normalizedServiceCategory(): String {
    val normalized = trim().lowercase()
    return when (normalized) {
        "rumah", "rumah tangga" -> "rumah tangga"
        else -> normalized
    }
}

/**
 * Has its own JVM name, since it and the extension below would otherwise compile to the same
 * static signature.
 */
@JvmName("displayDistanceOf") fun displayDistance(provider: ServiceProvider, userLatitude: Double?, userLongitude: Double?): String =
    provider.displayDistance(userLatitude, userLongitude)

fun ServiceProvider.displayDistance(userLatitude: Double?, userLongitude: Double?): String {
    if (distance == "Lokasi kamu") return distance
    // Falls back to the stored distance text when either side lacks coordinates.
    val realDistanceKm = distanceFrom(userLatitude, userLongitude) ?: return distance
    return realDistanceKm.toDisplayDistance()
}

private fun ServiceProvider.distanceFrom(userLatitude: Double?, userLongitude: Double?): Double? {
    val providerLatitude = latitude ?: return null
    val providerLongitude = longitude ?: return null
    if (userLatitude == null || userLongitude == null) return null
    return haversineDistanceKm(userLatitude, userLongitude, providerLatitude, providerLongitude)
}

/**
 * For example, 0.75 gives "750 m", and 2.345 is formatted to one decimal as "2,3 km".
 */
private fun Double.toDisplayDistance(): String =
    if (this < 1.0) "${(this * 1000).toInt()} m"
    else String.format("%.1f km", this).replace(".", ",")

private fun haversineDistanceKm(
    startLatitude: Double,
    startLongitude: Double,
    endLatitude: Double,
    endLongitude: Double
): Double {
    // Mean Earth radius; the result is in the same unit.
    val earthRadiusKm = 6371.0
    val deltaLatitude = Math.toRadians(endLatitude - startLatitude)
    val deltaLongitude = Math.toRadians(endLongitude - startLongitude)
    // The haversine term: the squared half-chord between the two points on a unit sphere.
    val a =
        sin(deltaLatitude / 2) * sin(deltaLatitude / 2) +
            cos(Math.toRadians(startLatitude)) *
            cos(Math.toRadians(endLatitude)) *
            sin(deltaLongitude / 2) *
            sin(deltaLongitude / 2)
    val c = 2 * atan2(sqrt(a), sqrt(1 - a))
    return earthRadiusKm * c
}

private fun String.toKilometers(): Double {
    // The "km" test must come before "m" because "km" also ends in "m". For example, " 1,5 Km"
    // becomes "1.5km", giving 1.5, and "800 m" gives 0.8.
    val normalized = trim().lowercase().replace(",", ".").replace(" ", "")
    return when {
        normalized.endsWith("km") -> normalized.removeSuffix("km").toDoubleOrNull() ?: Double.MAX_VALUE
        normalized.endsWith("m") -> (normalized.removeSuffix("m").toDoubleOrNull() ?: Double.MAX_VALUE) / 1000
        else -> Double.MAX_VALUE
    }
}
