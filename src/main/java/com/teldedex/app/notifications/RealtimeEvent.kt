package com.teldedex.app.notifications

import kotlinx.coroutines.flow.MutableSharedFlow

/** A push message's data: what it concerns ([type]) and the conversation it names, blank if none. */
data class RealtimeEvent(val type: String, val conversationId: String)

/** The events of the push messages; the app's root collects them while it runs. */
val realtimeEvents = MutableSharedFlow<RealtimeEvent>(extraBufferCapacity = 64)
