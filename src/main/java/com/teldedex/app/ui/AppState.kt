package com.teldedex.app.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.teldedex.app.data.AiServiceIntent
import com.teldedex.app.data.ConsumerProfileStorage
import com.teldedex.app.data.HomeBanner
import com.teldedex.app.data.ProviderCacheStorage
import com.teldedex.app.data.ProviderProfileStorage
import com.teldedex.app.data.ServiceCategory
import com.teldedex.app.data.ServiceOrderStorage
import com.teldedex.app.model.ProviderBalance
import com.teldedex.app.model.ServiceProvider

/**
 * The app's storages and the state its screens share, created once by [HoreHeroApp]. The
 * functions in this package take these states as their MutableState parameters.
 */
class AppState(context: Context) {
    val consumerProfileStorage = ConsumerProfileStorage(context)
    val providerProfileStorage = ProviderProfileStorage(context)
    val serviceOrderStorage = ServiceOrderStorage(context)
    val providerCacheStorage = ProviderCacheStorage(context)
    val dashboardLocationPrefs = context.getSharedPreferences("dashboard_location", Context.MODE_PRIVATE)

    val screen = mutableStateOf<AppScreen>(AppScreen.Home)
    val consumerProfile = mutableStateOf(consumerProfileStorage.load())
    // A message for the user, shown once and then cleared.
    val locationMessage = mutableStateOf("")
    val backToExitArmed = mutableStateOf(false)

    val backendProviders = mutableStateOf<List<ServiceProvider>>(providerCacheStorage.load())
    val dashboardBanners = mutableStateOf<List<HomeBanner>>(emptyList())
    val serviceCategories = mutableStateOf<List<ServiceCategory>>(emptyList())
    val providerBalance = mutableStateOf<ProviderBalance?>(null)

    // Home's filters; "Semua" means no filter.
    val query = mutableStateOf("")
    val category = mutableStateOf("Semua")
    val categoryDetail = mutableStateOf("Semua")
    val cityFilter = mutableStateOf("Semua")
    val districtFilter = mutableStateOf("Semua")
    val villageFilter = mutableStateOf("Semua")
    val radius = mutableStateOf("Semua")
    val aiIntent = mutableStateOf<AiServiceIntent?>(null)

    // The device's last known place, as updateRealtimeDashboardLocation saved it.
    val realtimeCityName = mutableStateOf(dashboardLocationPrefs.getString("city_name", "").orEmpty())
    val realtimeDistrictName = mutableStateOf(dashboardLocationPrefs.getString("district_name", "").orEmpty())
    val realtimeVillageName = mutableStateOf(dashboardLocationPrefs.getString("village_name", "").orEmpty())
    val realtimeLocationLabel = mutableStateOf(dashboardLocationPrefs.getString("label", "").orEmpty())
    val userLatitude = mutableStateOf(dashboardLocationPrefs.getString("latitude", null)?.toDoubleOrNull())
    val userLongitude = mutableStateOf(dashboardLocationPrefs.getString("longitude", null)?.toDoubleOrNull())
}
