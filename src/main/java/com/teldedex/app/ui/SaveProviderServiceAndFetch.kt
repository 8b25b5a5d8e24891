/*
 * Saves one provider service and then refetches the user's provider profiles and the provider
 * list, returning both as a pair. It does not switch dispatcher, so the caller decides which
 * thread it runs on.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState

import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.model.ServiceProvider

internal suspend fun saveProviderServiceAndFetch(
    form: ProviderProfileForm,
    consumerProfile: MutableState<ConsumerProfile>
): Pair<List<ProviderProfileForm>, List<ServiceProvider>> {
    BackendApi.saveProviderService(form, consumerProfile.value.backendToken)
    val freshForms = BackendApi.fetchMyProviderProfiles(consumerProfile.value.backendToken)
    // The list is fetched with a blank ConsumerProfile and fixed filter arguments, so it does not
    // depend on the user's own profile.
    val freshProviders = BackendApi.fetchProviders(
        ConsumerProfile(),
        "Semua",
        "Semua",
        ""
    )
    return freshForms to freshProviders
}
