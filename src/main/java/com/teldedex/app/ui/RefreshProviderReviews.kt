package com.teldedex.app.ui

import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ServiceOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * No token is sent; reviews are looked up by lookupId alone.
 */
internal suspend fun refreshProviderReviews(lookupId: String): List<ServiceOrder> = withContext(Dispatchers.IO) {
    BackendApi.fetchProviderReviews(lookupId)
}
