/*
 * Registers the current account as a sponsor. The save and the account refetch run on the IO
 * dispatcher, and the UI state is updated after that back on the caller's context. On success the
 * refetched account, with its blanks filled from the current one, is stored and published. It is
 * also used to seed the provider form, which is marked pending. On failure the error text, or a
 * default, is shown. Both outcomes move to the Profile screen.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState

import com.teldedex.app.data.ConsumerProfileStorage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderProfileForm

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.registerSponsor(
    form: ProviderProfileForm,
    consumerProfile: MutableState<ConsumerProfile>,
    storage: ConsumerProfileStorage,
    providerPersonalForm: MutableState<ProviderProfileForm>,
    locationMessage: MutableState<String>,
    screen: MutableState<AppScreen>
) {
    runCatching {
        withContext(Dispatchers.IO) {
            saveSponsorProfileAndFetch(form, consumerProfile)
        }
    }.onSuccess { freshProfile ->
        val displayProfile = freshProfile.withConsumerFallback(consumerProfile.value)
        // The account is persisted before it is published, so what is stored matches what is
        // shown.
        storage.save(displayProfile)
        consumerProfile.value = displayProfile
        // The status is set to pending on the client. It is not read from the backend.
        providerPersonalForm.value = form.withConsumerFallback(displayProfile).copy(registrationStatus = "pending")
        locationMessage.value = "Data berhasil diinput. Silakan menunggu verifikasi HoreHero maksimal 1x24 jam."
        screen.value = AppScreen.Profile
    }.onFailure {
        locationMessage.value = it.message ?: "Daftar sponsor gagal tersimpan."
        screen.value = AppScreen.Profile
    }
}
