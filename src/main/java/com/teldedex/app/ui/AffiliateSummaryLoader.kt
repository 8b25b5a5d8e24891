/*
 * Fetches the affiliate summary with the token read from the consumer profile at call time; the
 * result may be null.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.AffiliateSummary
import com.teldedex.app.model.ConsumerProfile

internal suspend fun loadAffiliateSummary(
    consumerProfile: MutableState<ConsumerProfile>
): AffiliateSummary? {
    return BackendApi.fetchAffiliateSummary(consumerProfile.value.backendToken)
}
