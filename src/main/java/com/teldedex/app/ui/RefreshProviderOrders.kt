package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.model.ServiceOrder

internal suspend fun MutableState<ConsumerProfile>.refreshProviderOrders(): Pair<List<ProviderProfileForm>, List<ServiceOrder>> {
    val freshProviderForms = BackendApi.fetchMyProviderProfiles(value.backendToken)
    // value is read again after the first call suspends, so the two requests may use different
    // tokens if the state changes meanwhile.
    val remoteOrders = BackendApi.fetchProviderOrders(value.backendToken)
    return freshProviderForms to remoteOrders
}
