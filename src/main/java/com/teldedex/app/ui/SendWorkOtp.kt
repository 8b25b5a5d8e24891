package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ServiceOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendWorkOtp(
    purpose: String,
    order: ServiceOrder,
    consumerProfile: MutableState<ConsumerProfile>,
    onResult: (Result<String>) -> Unit,
    locationMessage: MutableState<String>
) {
    runCatching {
        withContext(Dispatchers.IO) {
            if (purpose == "finish_work") {
                BackendApi.updateOrder(order, consumerProfile.value.backendToken)
            }
            BackendApi.sendOrderWorkOtp(order.id, purpose, consumerProfile.value.backendToken)
        }
    }.onSuccess { message ->
        onResult(Result.success(message))
    }.onFailure { error ->
        locationMessage.value = error.message ?: "OTP kerja gagal dikirim."
        onResult(Result.failure(error))
    }
}
