/*
 * Exchanges a Google ID token with the backend for a consumer profile.
 */
package com.teldedex.app.ui

import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile

internal fun emailSignInWithGoogle(idToken: String): ConsumerProfile {
    return BackendApi.loginWithGoogle(idToken)
}
