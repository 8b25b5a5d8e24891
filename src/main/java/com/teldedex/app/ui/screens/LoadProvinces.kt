/*
 * Fetches the top-level province options from the backend, with no form input.
 */
package com.teldedex.app.ui.screens

import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.RegionOption

internal suspend fun loadProvinces(): List<RegionOption> = BackendApi.fetchProvinces()
