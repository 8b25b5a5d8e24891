/*
 * Saves the sponsor form, discards that call's result, and returns the account refetched with the
 * same token. registerSponsor runs it on IO.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState

import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderProfileForm

internal suspend fun saveSponsorProfileAndFetch(
    form: ProviderProfileForm,
    consumerProfile: MutableState<ConsumerProfile>
) = BackendApi.saveSponsorProfile(form, consumerProfile.value.backendToken)
    .let { BackendApi.fetchMe(consumerProfile.value.backendToken) }
