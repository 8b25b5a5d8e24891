/*
 * Uploads one completion photo for a service order to the backend and returns the string the
 * backend call gives back.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ServiceOrder

/**
 * The file name joins the order id and index, so order 42 with index 0 becomes
 * hasil-pekerjaan-42-0.jpg.
 */
internal suspend fun uploadCompletionPhoto(
    order: ServiceOrder,
    index: Int,
    dataUrl: String,
    consumerProfile: MutableState<ConsumerProfile>,
): String = BackendApi.uploadOrderCompletionPhoto(
    consumerProfile.value.backendToken,
    "hasil-pekerjaan-${order.id}-$index.jpg",
    dataUrl,
)
