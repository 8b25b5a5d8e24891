package com.teldedex.app.ui

import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ServiceProvider

internal suspend fun refreshProviders(): List<ServiceProvider> {
    // Uses a default ConsumerProfile rather than the current one, with the fixed "Semua" argument.
    return BackendApi.fetchProviders(ConsumerProfile(), "Semua")
}
