package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.OrderComplaintDraft
import com.teldedex.app.model.ServiceOrder

/**
 * With no runCatching or withContext here, errors propagate to the caller and the request runs on
 * the caller's dispatcher.
 */
private suspend fun submitComplaint(
    order: ServiceOrder,
    draft: OrderComplaintDraft,
    consumerProfile: MutableState<ConsumerProfile>
): String {
    return BackendApi.submitOrderComplaint(
        order.id,
        draft,
        consumerProfile.value.backendToken
    )
}
