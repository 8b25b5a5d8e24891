/*
 * Reverse-geocodes a location with an Indonesian locale, publishes the address parts to Compose
 * state and persists them with the coordinates in SharedPreferences. Geocoding runs on the IO
 * dispatcher; the state writes and the preference edit then follow on the caller's context.
 */
package com.teldedex.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.location.Geocoder
import android.location.Location
import androidx.compose.runtime.MutableState
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateRealtimeDashboardLocation(
    dashboardLocationPrefs: SharedPreferences,
    location: Location,
    context: Context,
    realtimeCityName: MutableState<String>,
    realtimeDistrictName: MutableState<String>,
    realtimeVillageName: MutableState<String>,
    realtimeLocationLabel: MutableState<String>,
) {
    val address = withContext(Dispatchers.IO) {
        // Any geocoder exception, or an empty result, yields a null address, so every later field
        // falls back to empty text or coordinates.
        runCatching {
            Geocoder(context, Locale("id", "ID"))
                .getFromLocation(location.latitude, location.longitude, 1)
                ?.firstOrNull()
        }.getOrNull()
    }
    // The label prefers locality for the city, whereas realtimeCityName below prefers
    // subAdminArea, so the two can differ.
    val cityName = address?.locality ?: address?.subAdminArea
    val labelParts = listOfNotNull(address?.subLocality, cityName)
        .filter { it.isNotBlank() }
        .distinct()
    // Fall back to raw coordinates when the address has no usable parts
    val label = labelParts.joinToString(", ")
        .ifBlank { "%.5f, %.5f".format(location.latitude, location.longitude) }

    realtimeCityName.value = address?.subAdminArea ?: address?.locality.orEmpty()
    realtimeDistrictName.value = address?.subLocality.orEmpty()
    realtimeVillageName.value = address?.featureName.orEmpty()
    realtimeLocationLabel.value = label

    // apply writes asynchronously; all values are stored as strings, the coordinates via toString.
    dashboardLocationPrefs.edit()
        .putString("latitude", location.latitude.toString())
        .putString("longitude", location.longitude.toString())
        .putString("label", label)
        .putString("city_name", realtimeCityName.value)
        .putString("district_name", realtimeDistrictName.value)
        .putString("village_name", realtimeVillageName.value)
        .apply()
}
