/*
 * Loads the open chat's messages and merges them into Compose state. loadActiveChat chooses the
 * support or regular fetch from activeChatIsSupport and marks only regular chats read.
 * refreshActiveChat runs it on the IO dispatcher inside the given scope, then updates
 * pendingOfferMessages, chatMessages and chatError.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ChatMessage
import com.teldedex.app.model.ConsumerProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun loadActiveChat(
    conversationId: String,
    activeChatIsSupport: MutableState<Boolean>,
    consumerProfile: MutableState<ConsumerProfile>
): List<ChatMessage> {
    return if (activeChatIsSupport.value) {
        BackendApi.fetchSupportChatMessages(conversationId, consumerProfile.value.backendToken)
    } else {
        BackendApi.fetchChatMessages(conversationId, consumerProfile.value.backendToken)
            .also {
                // This runs only after fetchChatMessages returns, so a failed fetch leaves the
                // chat unread; also still returns the fetched list.
                BackendApi.markConversationRead(conversationId, consumerProfile.value.backendToken)
            }
    }
}

/**
 * Reloads the open chat's messages, followed by the offers sent in it that the backend has not
 * returned yet. A failure is told in chatError unless [reportError] is off.
 */
fun refreshActiveChat(
    scope: CoroutineScope,
    activeConversationId: MutableState<String?>,
    consumerProfile: MutableState<ConsumerProfile>,
    activeChatIsSupport: MutableState<Boolean>,
    pendingOfferMessages: MutableState<List<ChatMessage>>,
    chatMessages: MutableState<List<ChatMessage>>,
    chatError: MutableState<String>,
    reportError: Boolean = true
) {
    // With no chat open, nothing is launched.
    val conversationId = activeConversationId.value ?: return
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { loadActiveChat(conversationId, activeChatIsSupport, consumerProfile) } }
            .onSuccess { messages ->
                val pending = pendingOfferMessages.value.filter { offer -> messages.none { it.id == offer.id } }
                // Offers whose id now appears in the fetched list leave the pending list, so they
                // are not shown twice; for example, pending a and b with a fetched leave only b.
                pendingOfferMessages.value = pending
                // Pending offers from other conversations stay pending but are not shown here.
                chatMessages.value = messages + pending.filter { it.conversationId == conversationId }
                chatError.value = ""
            }
            .onFailure { if (reportError) chatError.value = it.message ?: "Pesan gagal dimuat." }
    }
}
