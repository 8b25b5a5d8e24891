package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.ProviderCacheStorage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ServiceProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun refreshProviders(): List<ServiceProvider> {
    // Uses a default ConsumerProfile rather than the current one, with the fixed "Semua" argument.
    // The category is "Semua" too and the query empty: every provider, filtered on the device.
    return BackendApi.fetchProviders(ConsumerProfile(), "Semua", "Semua", "")
}

/**
 * Reloads the public provider list and caches it. On failure the list shown stays as it is.
 */
fun refreshProviders(
    scope: CoroutineScope,
    providerCacheStorage: ProviderCacheStorage,
    backendProviders: MutableState<List<ServiceProvider>>
) {
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { refreshProviders() } }
            .onSuccess { providers ->
                backendProviders.value = providers
                providerCacheStorage.save(providers)
            }
    }
}
