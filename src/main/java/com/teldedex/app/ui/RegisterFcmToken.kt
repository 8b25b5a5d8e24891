/*
 * Registers the current push token with the backend under the profile's backend token. runCatching
 * discards any exception, so callers never see a failure.
 */
package com.teldedex.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.notifications.FcmTokenRegistrar

internal suspend fun registerFcmToken(
    context: Context,
    consumerProfile: MutableState<ConsumerProfile>
) {
    runCatching {
        FcmTokenRegistrar.registerCurrentToken(context, consumerProfile.value.backendToken)
    }
}
