/*
 * Fetches the same provider personal profile form, which fills the sponsor registration form here.
 */
package com.teldedex.app.ui

import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ProviderProfileForm

internal suspend fun loadSponsorRegistrationForm(token: String): ProviderProfileForm {
    return BackendApi.fetchProviderPersonalProfile(token)
}
