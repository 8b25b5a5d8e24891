package com.teldedex.app.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.ConsumerProfileStorage

/**
 * Receives the backend's push messages: each data message becomes a [RealtimeEvent], and a
 * logged-in provider's payment alarm starts sounding at once. A new token is handed to the
 * backend for the stored login.
 */
class PushMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val type = message.data["type"].orEmpty()
        // Like the events, the alarm is for a stored login only.
        if (type == "provider_payment_alarm" && ConsumerProfileStorage(this).load().backendToken.isNotBlank()) ProviderPaymentAlarmService.start(this)
        realtimeEvents.tryEmit(RealtimeEvent(type, message.data["conversation_id"].orEmpty()))
    }

    // Runs off the main thread; a failure (no login, no network) is dropped.
    override fun onNewToken(token: String) {
        runCatching { BackendApi.registerFcmToken(ConsumerProfileStorage(this).load().backendToken, token) }
    }
}
