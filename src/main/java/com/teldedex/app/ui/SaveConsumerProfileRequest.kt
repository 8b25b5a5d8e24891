package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.ConsumerProfileStorage
import com.teldedex.app.model.ConsumerProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Not a suspend function, so the caller chooses which thread runs it.
 */
fun saveConsumerProfileRequest(profile: ConsumerProfile): ConsumerProfile =
    BackendApi.saveConsumerProfile(profile)

/** Saves the edited profile, stores what the backend answers and goes back to the profile. */
fun saveConsumerProfile(
    scope: CoroutineScope,
    profile: ConsumerProfile,
    consumerProfile: MutableState<ConsumerProfile>,
    consumerProfileStorage: ConsumerProfileStorage,
    locationMessage: MutableState<String>,
    screen: MutableState<AppScreen>
) {
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                // The referral code the user entered is attached to the account; a code the backend refuses doesn't stop the save.
                saveConsumerProfileRequest(profile).also { if (profile.referralInputCode.isNotBlank()) attachReferralCode(it, profile.referralInputCode) }
            }
        }
            .onSuccess { saved ->
                consumerProfileStorage.save(saved)
                consumerProfile.value = saved
                locationMessage.value = "Profil tersimpan."
                screen.value = AppScreen.Profile
            }
            .onFailure { locationMessage.value = friendlyNetworkMessage(it, "Profil gagal tersimpan.") }
    }
}
