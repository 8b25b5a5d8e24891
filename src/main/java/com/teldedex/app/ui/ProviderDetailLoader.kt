/*
 * Fetches fuller details from the backend for a provider the caller already holds.
 */
package com.teldedex.app.ui

import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ServiceProvider

internal suspend fun loadProviderDetail(provider: ServiceProvider): ServiceProvider {
    return BackendApi.fetchProviderDetail(provider)
}
