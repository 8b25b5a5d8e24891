/*
 * Fetches the signed-in consumer's orders on Dispatchers.IO. On success it puts them into the
 * orders state and saves them through serviceOrderStorage.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.ServiceOrderStorage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ServiceOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun MutableState<ConsumerProfile>.refreshConsumerOrders(): List<ServiceOrder> {
    return BackendApi.fetchConsumerOrders(value.backendToken)
}

/**
 * Reloads the consumer's orders and stores them. Without a login, or on failure, they stay as
 * they are.
 */
fun refreshConsumerOrders(
    scope: CoroutineScope,
    consumerProfile: MutableState<ConsumerProfile>,
    serviceOrderStorage: ServiceOrderStorage,
    orders: MutableState<List<ServiceOrder>>
) {
    // A blank token means no login, so no request is sent.
    if (consumerProfile.value.backendToken.isBlank()) return
    scope.launch {
        // The token is read inside the IO block when the request runs, not at the check above; any
        // exception from the fetch is caught here.
        runCatching { withContext(Dispatchers.IO) { consumerProfile.refreshConsumerOrders() } }
            .onSuccess { fresh ->
                orders.value = fresh
                serviceOrderStorage.save(fresh)
            }
    }
}
