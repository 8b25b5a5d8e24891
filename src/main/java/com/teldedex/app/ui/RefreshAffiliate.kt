/*
 * Starts a reload of the affiliate summary on the given scope. The network load runs on the IO
 * dispatcher, and the result or an error message goes into the caller's state holders.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.model.AffiliateSummary
import com.teldedex.app.model.ConsumerProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reloads the affiliate summary; a failure keeps the last one and tells why in affiliateError.
 * showLoading false refreshes quietly.
 */
fun refreshAffiliate(
    scope: CoroutineScope,
    consumerProfile: MutableState<ConsumerProfile>,
    affiliateSummary: MutableState<AffiliateSummary?>,
    isAffiliateLoading: MutableState<Boolean>,
    affiliateError: MutableState<String>,
    showLoading: Boolean = true
) {
    // Without a backend token nothing is launched, so the loading flag and the error stay as they
    // were.
    if (consumerProfile.value.backendToken.isBlank()) return
    scope.launch {
        if (showLoading) isAffiliateLoading.value = true
        // The profile is handed to the loader inside the IO block, so the token it uses is the one
        // current when the load runs.
        runCatching { withContext(Dispatchers.IO) { loadAffiliateSummary(consumerProfile) } }
            .onSuccess { affiliateSummary.value = it; affiliateError.value = "" }
            .onFailure { affiliateError.value = friendlyNetworkMessage(it, "Ringkasan referral gagal dimuat.") }
        // This runs after success and after failure alike, so the flag is cleared even on a quiet
        // refresh that never set it.
        isAffiliateLoading.value = false
    }
}
