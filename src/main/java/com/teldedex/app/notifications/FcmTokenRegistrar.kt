package com.teldedex.app.notifications

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.teldedex.app.data.BackendApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/** Hands the device's Firebase Cloud Messaging token to the backend for the signed-in session. */
object FcmTokenRegistrar {
    // Without a Firebase app (no google-services settings) there is no token, and nothing is sent.
    suspend fun registerCurrentToken(context: Context, backendToken: String) {
        FirebaseApp.initializeApp(context) ?: return
        val fcmToken = FirebaseMessaging.getInstance().token.await()
        withContext(Dispatchers.IO) { BackendApi.registerFcmToken(backendToken, fcmToken) }
    }
}
