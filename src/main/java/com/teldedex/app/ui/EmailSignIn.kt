/*
 * Signs the user in with a Google ID token and passes the resulting consumer profile to
 * handleAccountLogin, together with every storage and state holder it was given. The backend
 * exchange runs on the IO dispatcher, and the caller suspends until it finishes. Login handling
 * then continues in the caller's own context. If the exchange fails, nothing is passed to
 * handleAccountLogin. Instead, friendlyNetworkMessage turns the error into text in
 * locationMessage, with a fixed fallback text.
 */
package com.teldedex.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.teldedex.app.data.ConsumerProfileStorage
import com.teldedex.app.data.ProviderCacheStorage
import com.teldedex.app.data.ProviderProfileStorage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderBalance
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.model.ServiceProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun emailSignIn(
    idToken: String,
    context: Context,
    scope: CoroutineScope,
    consumerProfileStorage: ConsumerProfileStorage,
    providerProfileStorage: ProviderProfileStorage,
    consumerProfile: MutableState<ConsumerProfile>,
    providerForms: MutableState<List<ProviderProfileForm>>,
    providerBalance: MutableState<ProviderBalance?>,
    providerBalanceMessage: MutableState<String>,
    providerCacheStorage: ProviderCacheStorage,
    backendProviders: MutableState<List<ServiceProvider>>,
    locationMessage: MutableState<String>,
    screen: MutableState<AppScreen>
) {
    // Only the token exchange sits inside runCatching. handleAccountLogin runs in onSuccess, so
    // any exception it throws reaches the caller instead of locationMessage.
    runCatching {
        withContext(Dispatchers.IO) { emailSignInWithGoogle(idToken) }
    }.onSuccess { profile ->
        handleAccountLogin(
            context = context,
            scope = scope,
            consumerProfileStorage = consumerProfileStorage,
            providerProfileStorage = providerProfileStorage,
            consumerProfile = consumerProfile,
            providerForms = providerForms,
            providerBalance = providerBalance,
            providerBalanceMessage = providerBalanceMessage,
            providerCacheStorage = providerCacheStorage,
            backendProviders = backendProviders,
            locationMessage = locationMessage,
            screen = screen,
            profile = profile
        )
    }.onFailure { error ->
        locationMessage.value = friendlyNetworkMessage(error, "Daftar dengan email gagal.")
    }
}
