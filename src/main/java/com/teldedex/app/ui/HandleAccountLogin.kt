/*
 * Finishes a login in a fixed order: the profile is saved and published first, so the launched
 * calls that follow read the new backend token from consumerProfile. Push-token registration and
 * the provider, balance and provider-list refreshes are all started in the given scope. A success
 * message and the switch to Profile come last.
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
import kotlinx.coroutines.launch

/**
 * After a login: stores and publishes the profile, registers the push token, loads the account's
 * provider services, balance and the providers, and goes on to the profile.
 */
fun handleAccountLogin(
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
    screen: MutableState<AppScreen>,
    profile: ConsumerProfile
) {
    // Saved before publishing, so the stored login and the shown one are the same profile.
    consumerProfileStorage.save(profile)
    consumerProfile.value = profile
    // Runs in its own coroutine, so waiting on Firebase for the token doesn't hold up the calls
    // below.
    scope.launch { registerFcmToken(context, consumerProfile) }
    // Reloads the account's own provider services into providerForms and their storage.
    refreshMyProviderProfiles(scope, consumerProfile, providerForms, providerProfileStorage)
    refreshProviderBalance(scope, consumerProfile, providerBalance, providerBalanceMessage)
    refreshProviders(scope, providerCacheStorage, backendProviders)
    // Shown once by the root's snackbar effect, which then clears it.
    locationMessage.value = "Berhasil masuk."
    screen.value = AppScreen.Profile
}
