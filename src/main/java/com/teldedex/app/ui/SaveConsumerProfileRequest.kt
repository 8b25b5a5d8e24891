package com.teldedex.app.ui

import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile

/**
 * Not a suspend function, so the caller chooses which thread runs it.
 */
fun saveConsumerProfileRequest(profile: ConsumerProfile): ConsumerProfile =
    BackendApi.saveConsumerProfile(profile)
