package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.ProviderProfileStorage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderProfileForm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun refreshMyProviderProfiles(profile: ConsumerProfile): List<ProviderProfileForm> {
    // Only backendToken is taken from the profile; other fields are ignored.
    return BackendApi.fetchMyProviderProfiles(profile.backendToken)
}

/**
 * Reloads the account's own provider services (for [profile], the current one unless a fresher
 * one is given) and keeps them per owner in providerProfileStorage. On failure they stay.
 */
fun refreshMyProviderProfiles(
    scope: CoroutineScope,
    consumerProfile: MutableState<ConsumerProfile>,
    providerForms: MutableState<List<ProviderProfileForm>>,
    providerProfileStorage: ProviderProfileStorage,
    profile: ConsumerProfile = consumerProfile.value
) {
    if (profile.backendToken.isBlank()) return
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { refreshMyProviderProfiles(profile) } }
            .onSuccess { forms ->
                providerForms.value = forms
                providerProfileStorage.saveAll(profile.storageOwnerKey, forms)
            }
    }
}
