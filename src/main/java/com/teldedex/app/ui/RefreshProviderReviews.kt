/*
 * Returns BackendApi's provider reviews, as service orders, for the lookup id.
 */
package com.teldedex.app.ui

import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ServiceOrder

internal suspend fun refreshProviderReviews(lookupId: String): List<ServiceOrder> {
    return BackendApi.fetchProviderReviews(lookupId)
}
