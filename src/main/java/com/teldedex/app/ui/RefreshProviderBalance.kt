package com.teldedex.app.ui

import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderBalance

internal suspend fun refreshProviderBalance(profile: ConsumerProfile): ProviderBalance {
    // Only backendToken is taken from the profile for this request.
    return BackendApi.fetchProviderBalance(profile.backendToken)
}
