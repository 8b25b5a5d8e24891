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
 * The two calls run in sequence; if either throws, no profile is returned.
 */
internal suspend fun refreshCurrentProfile(token: String): ConsumerProfile {
    val freshProfile = BackendApi.fetchMe(token)
    val roleStatuses = BackendApi.fetchPartnerRoleStatuses(token)
    // Blank statuses on the profile fall back to the partner role statuses.
    return freshProfile.copy(
        sponsorVerificationStatus = freshProfile.sponsorVerificationStatus.ifBlank { roleStatuses.sponsorStatus },
        providerVerificationStatus = freshProfile.providerVerificationStatus.ifBlank { roleStatuses.providerStatus },
        sponsorRoleStatus = freshProfile.sponsorRoleStatus.ifBlank { roleStatuses.sponsorStatus },
        providerRoleStatus = freshProfile.providerRoleStatus.ifBlank { roleStatuses.providerStatus }
    )
}

/**
 * Reloads the signed-in account's profile and stores it; a failure keeps the profile and tells why
 * in locationMessage.
 */
fun refreshCurrentProfile(
    scope: CoroutineScope,
    consumerProfile: MutableState<ConsumerProfile>,
    consumerProfileStorage: ConsumerProfileStorage,
    locationMessage: MutableState<String>
) {
    val token = consumerProfile.value.backendToken
    if (token.isBlank()) return
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { refreshCurrentProfile(token) } }
            .onSuccess { fresh ->
                // A reload that returns after a logout (or another login) belongs to no current login.
                if (consumerProfile.value.backendToken != token) return@onSuccess
                consumerProfileStorage.save(fresh)
                consumerProfile.value = fresh
            }
            .onFailure { locationMessage.value = friendlyNetworkMessage(it, "Profil gagal dimuat.") }
    }
}
