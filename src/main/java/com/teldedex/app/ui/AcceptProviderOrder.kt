/*
 * Sends an accepted order to the backend as an update, authorised by the backend token the profile
 * holds at call time.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState

import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ServiceOrder

internal fun acceptProviderOrder(
    acceptedOrder: ServiceOrder,
    consumerProfile: MutableState<ConsumerProfile>
) {
    BackendApi.updateOrder(acceptedOrder, consumerProfile.value.backendToken)
}
