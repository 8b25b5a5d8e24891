package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ServiceOrder

internal suspend fun MutableState<ConsumerProfile>.refreshConsumerOrders(): List<ServiceOrder> {
    // Reads the current backendToken once and never writes the state.
    return BackendApi.fetchConsumerOrders(value.backendToken)
}
