/*
 * Runs the backend service-category request on the IO dispatcher and suspends the caller until the
 * list returns.
 */
package com.teldedex.app.ui

import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.ServiceCategory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchServiceCategories(): List<ServiceCategory> = withContext(Dispatchers.IO) {
    BackendApi.fetchServiceCategories()
}
