/*
 * Asks FcmTokenRegistrar to register the current token for the profile's backend token;
 * runCatching swallows any thrown failure.
 */
package com.teldedex.app.ui

import android.content.Context
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.notifications.FcmTokenRegistrar

suspend fun registerDisplayProfileToken(
    context: Context,
    displayProfile: ConsumerProfile,
) {
    runCatching {
        FcmTokenRegistrar.registerCurrentToken(context, displayProfile.backendToken)
    }
}
