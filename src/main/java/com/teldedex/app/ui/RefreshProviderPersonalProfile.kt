/*
 * Returns BackendApi's provider personal profile form for the token, without switching dispatcher
 * itself.
 */
package com.teldedex.app.ui

import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ProviderProfileForm

internal suspend fun refreshProviderPersonalProfile(token: String): ProviderProfileForm {
    return BackendApi.fetchProviderPersonalProfile(token)
}
