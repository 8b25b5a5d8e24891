package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.ProviderCacheStorage
import com.teldedex.app.data.ProviderProfileStorage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.model.ServiceProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteProviderService(
    id: String,
    consumerProfile: MutableState<ConsumerProfile>,
    locationMessage: MutableState<String>,
    scope: CoroutineScope,
    providerForms: MutableState<List<ProviderProfileForm>>,
    storage: ProviderProfileStorage,
    cacheStorage: ProviderCacheStorage,
    backendProviders: MutableState<List<ServiceProvider>>
) {
    // Both outcomes refresh the user's own profiles so the list matches the backend. The public
    // provider list is refreshed only after a successful delete.
    runCatching {
        withContext(Dispatchers.IO) {
            BackendApi.deleteProviderProfile(id, consumerProfile.value.backendToken)
        }
    }
        .onSuccess { message ->
            locationMessage.value = message
            refreshMyProviderProfiles(scope, consumerProfile, providerForms, storage)
            refreshProviders(scope, cacheStorage, backendProviders)
        }
        .onFailure { error ->
            locationMessage.value = error.message ?: "Layanan gagal dihapus."
            // A failed delete may still have changed server state, hence the refresh.
            refreshMyProviderProfiles(scope, consumerProfile, providerForms, storage)
        }
}
