/*
 * Saves a provider service form through saveProviderServiceAndFetch on the IO dispatcher, which
 * returns the updated forms and providers as a pair. On success it rewrites the stored forms,
 * updates the in-memory lists and the provider cache, and shows a result message. It then clears
 * the saving flag and the save error and moves to the provider dashboard. On failure it keeps the
 * current screen, shows the error and clears only the saving flag.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.ProviderCacheStorage
import com.teldedex.app.data.ProviderProfileStorage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.model.ServiceProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveProviderService(
    form: ProviderProfileForm,
    consumerProfile: MutableState<ConsumerProfile>,
    storage: ProviderProfileStorage,
    storageOwnerKey: String,
    cacheStorage: ProviderCacheStorage,
    providerForms: MutableState<List<ProviderProfileForm>>,
    backendProviders: MutableState<List<ServiceProvider>>,
    locationMessage: MutableState<String>,
    isProviderServiceSaving: MutableState<Boolean>,
    providerServiceSaveMessage: MutableState<String?>,
    screen: MutableState<AppScreen>
) {
    val saved = runCatching {
        withContext(Dispatchers.IO) {
            saveProviderServiceAndFetch(form, consumerProfile)
        }
    }
    // The entry stored under form.id is deleted first, and then the whole returned list is saved
    // under the same owner key.
    saved.onSuccess { (updatedForms, updatedProviders) ->
        storage.delete(storageOwnerKey, form.id)
        storage.saveAll(storageOwnerKey, updatedForms)
        providerForms.value = updatedForms
        backendProviders.value = updatedProviders
        // For the message below, id "12" parses as a Long and "partner-3" has the prefix, so both
        // show the updated text. Id "draft" shows the verification text.
        cacheStorage.save(updatedProviders)
        // Forms without a backend id are new submissions that still need admin verification
        locationMessage.value = if (form.id.toLongOrNull() == null && !form.id.startsWith("partner-")) {
            "Data berhasil dikirim. Status layanan menunggu verifikasi admin."
        } else {
            "Layanan berhasil diperbarui."
        }
        isProviderServiceSaving.value = false
        providerServiceSaveMessage.value = null
        // Navigation happens only after a successful save.
        screen.value = AppScreen.ProviderDashboard
    }
    saved.onFailure { error ->
        providerServiceSaveMessage.value = error.message ?: "Layanan gagal tersimpan ke database."
        // The saving flag is cleared on this path too, so the form does not stay in the saving
        // state after an error.
        isProviderServiceSaving.value = false
    }
}
