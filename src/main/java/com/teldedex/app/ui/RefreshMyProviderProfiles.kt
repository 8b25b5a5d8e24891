package com.teldedex.app.ui

import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderProfileForm

internal suspend fun refreshMyProviderProfiles(profile: ConsumerProfile): List<ProviderProfileForm> {
    // Only backendToken is taken from the profile; other fields are ignored.
    return BackendApi.fetchMyProviderProfiles(profile.backendToken)
}
