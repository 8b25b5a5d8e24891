/*
 * Deletes one provider service on the backend by id and then reloads the lists that show it. The
 * network call runs on the IO dispatcher inside runCatching, so a failure becomes a message and is
 * not thrown to the caller. On success the backend's reply is shown and both the user's own
 * profiles and the public provider list are reloaded. On failure only the user's own profiles are
 * reloaded. The two private extensions pass their receiver scope on to the scope-taking refresh
 * functions.
 */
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
    runCatching {
        withContext(Dispatchers.IO) {
            // Uses the backend token from the current consumer profile.
            BackendApi.deleteProviderProfile(id, consumerProfile.value.backendToken)
        }
    }
        .onSuccess { message ->
            locationMessage.value = message
            scope.refreshMyProviderProfiles(consumerProfile, providerForms, storage)
            // Only the success path reloads the public provider list and its cache storage.
            scope.refreshProviders(cacheStorage, backendProviders)
        }
        .onFailure { error ->
            locationMessage.value = error.message ?: "Layanan gagal dihapus."
            // The user's own profile list is reloaded whether or not the delete went through.
            scope.refreshMyProviderProfiles(consumerProfile, providerForms, storage)
        }
}

// The refresh wrappers, launched in this scope.
private fun CoroutineScope.refreshMyProviderProfiles(consumerProfile: MutableState<ConsumerProfile>, providerForms: MutableState<List<ProviderProfileForm>>, storage: ProviderProfileStorage) =
    refreshMyProviderProfiles(this, consumerProfile, providerForms, storage)
/**
 * Same pattern as the wrapper above: the receiver becomes the explicit scope argument.
 */
private fun CoroutineScope.refreshProviders(cacheStorage: ProviderCacheStorage, backendProviders: MutableState<List<ServiceProvider>>) =
    refreshProviders(this, cacheStorage, backendProviders)
