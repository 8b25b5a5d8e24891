/*
 * Asks the backend whether the free provider registration promotion is currently active.
 */
package com.teldedex.app.ui.screens

import com.teldedex.app.data.BackendApi

internal suspend fun checkFreeProviderPromo(): Boolean = BackendApi.isFreeProviderRegistrationPromoActive()
