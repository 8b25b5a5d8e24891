package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.model.AffiliateSummary
import com.teldedex.app.model.ConsumerProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reloads the affiliate summary (see [loadAffiliateSummary]), with isAffiliateLoading set meanwhile
 * if [showLoading]. A failure is told in affiliateError.
 */
fun refreshAffiliate(
    scope: CoroutineScope,
    consumerProfile: MutableState<ConsumerProfile>,
    affiliateSummary: MutableState<AffiliateSummary?>,
    isAffiliateLoading: MutableState<Boolean>,
    affiliateError: MutableState<String>,
    showLoading: Boolean = true
) {
    if (consumerProfile.value.backendToken.isBlank()) return
    scope.launch {
        if (showLoading) isAffiliateLoading.value = true
        runCatching { withContext(Dispatchers.IO) { loadAffiliateSummary(consumerProfile) } }
            .onSuccess {
                affiliateSummary.value = it
                affiliateError.value = ""
            }
            .onFailure { affiliateError.value = it.message ?: "Data afiliasi gagal dimuat." }
        isAffiliateLoading.value = false
    }
}
