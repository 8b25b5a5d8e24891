/*
 * Fetches the provider's personal profile form for the editor, using the given token.
 */
package com.teldedex.app.ui

import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ProviderProfileForm

internal suspend fun loadProviderProfileEditor(token: String): ProviderProfileForm {
    return BackendApi.fetchProviderPersonalProfile(token)
}
