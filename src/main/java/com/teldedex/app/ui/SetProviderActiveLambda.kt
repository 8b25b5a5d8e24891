package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.ProviderCacheStorage
import com.teldedex.app.data.ProviderProfileStorage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.model.ServiceProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SetProviderActiveLambda(
    private val updatedForm: ProviderProfileForm,
    private val isActive: Boolean,
    private val consumerProfile: MutableState<ConsumerProfile>,
    private val locationMessage: MutableState<String>,
    private val scope: CoroutineScope,
    private val providerForms: MutableState<List<ProviderProfileForm>>,
    private val providerProfileStorage: ProviderProfileStorage,
    private val providerCacheStorage: ProviderCacheStorage,
    private val backendProviders: MutableState<List<ServiceProvider>>
) {
    suspend operator fun invoke() {
        runCatching {
            withContext(Dispatchers.IO) {
                // The backend update runs on the IO dispatcher. Any exception it throws goes to
                // the failure branch below.
                UpdateProviderActiveLambda(updatedForm, isActive, consumerProfile).invoke()
            }
        }.onSuccess {
            locationMessage.value = if (isActive) {
                "Layanan diaktifkan dan tersimpan ke database."
            } else {
                "Layanan dinonaktifkan dan tersimpan ke database."
            }
            // These refreshes run only after the message is set, and both get the shared scope.
            refreshMyProviderProfiles(scope, consumerProfile, providerForms, providerProfileStorage)
            refreshProviders(scope, providerCacheStorage, backendProviders)
        }.onFailure {
            locationMessage.value = it.message ?: "Status layanan gagal tersimpan ke database."
            // On failure only the user's own profiles are reloaded. The backend provider list is
            // refreshed only after a successful update.
            refreshMyProviderProfiles(scope, consumerProfile, providerForms, providerProfileStorage)
        }
    }
}
