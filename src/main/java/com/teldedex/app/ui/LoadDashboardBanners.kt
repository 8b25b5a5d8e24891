/*
 * Fetches home banners on the IO dispatcher and writes them into the given Compose state,
 * replacing its list only when a result arrives.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.HomeBanner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

suspend fun loadDashboardBanners(
    dashboardBanners: MutableState<List<HomeBanner>>
) {
    // Keeps the current banners when the request fails or times out.
    runCatching {
        // After 8,000 ms this yields null, so the assignment below is skipped.
        withTimeoutOrNull(8_000) {
            withContext(Dispatchers.IO) {
                BackendApi.fetchHomeBanners()
            }
        }
    }.getOrNull()?.let { banners ->
        dashboardBanners.value = banners
    }
}
