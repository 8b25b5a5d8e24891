/*
 * Fetches village options for the district selected in the form. The state is read once at call
 * time.
 */
package com.teldedex.app.ui.screens

import androidx.compose.runtime.MutableState

import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.RegionOption
import com.teldedex.app.model.ProviderProfileForm

internal suspend fun loadVillages(form: MutableState<ProviderProfileForm>): List<RegionOption> =
    BackendApi.fetchVillages(form.value.districtId)
