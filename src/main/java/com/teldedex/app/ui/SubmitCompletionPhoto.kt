package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ServiceOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads one completion photo off the main thread. The returned URL or the error is handed to
 * onResult.
 */
internal suspend fun CoroutineScope.submitCompletionPhoto(
    order: ServiceOrder,
    index: Int,
    dataUrl: String,
    consumerProfile: MutableState<ConsumerProfile>,
    onResult: (Result<String>) -> Unit,
    locationMessage: MutableState<String>,
) {
    val result = runCatching {
        withContext(Dispatchers.IO) {
            uploadCompletionPhoto(order, index, dataUrl, consumerProfile)
        }
    }
    result.onSuccess { photoUrl -> onResult(Result.success(photoUrl)) }
    // Exactly one of the two branches runs. Failures are also shown through locationMessage, with
    // a fallback text.
    result.onFailure { error ->
        locationMessage.value = error.message ?: "Upload foto hasil pekerjaan gagal."
        onResult(Result.failure(error))
    }
}
