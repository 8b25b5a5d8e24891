/*
 * Starts a chat with a provider, optionally sends a first job request, and returns the
 * conversation id paired with its messages. The backend calls run strictly in order: start chat,
 * send request, fetch messages, mark read. Each call uses the profile's backend token.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState

import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ChatMessage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ServiceProvider

internal fun openChatResult(
    provider: ServiceProvider,
    firstMessage: String?,
    consumerProfile: MutableState<ConsumerProfile>
): Pair<String, List<ChatMessage>> {
    // A blank provider profile id falls back to the provider's own id.
    val conversationId = BackendApi.startChat(
        provider.providerProfileId.ifBlank { provider.id },
        consumerProfile.value.backendToken
    )
    // Stays blank when no first message is sent or the send returns a blank id.
    var initialMessageId = ""
    if (!firstMessage.isNullOrBlank()) {
        initialMessageId = BackendApi.sendJobRequest(
            conversationId,
            consumerProfile.value.backendToken,
            firstMessage
        )
    }
    val messages = BackendApi.fetchChatMessages(conversationId, consumerProfile.value.backendToken)
        .let { backendMessages ->
            if (firstMessage.isNullOrBlank() || backendMessages.any { it.id == initialMessageId || it.body == firstMessage }) {
                backendMessages
            } else {
                // Show the sent request locally until the backend returns it
                backendMessages + ChatMessage(
                    id = initialMessageId.ifBlank { "initial-${System.currentTimeMillis()}" },
                    conversationId = conversationId,
                    senderUserId = consumerProfile.value.userId,
                    senderName = consumerProfile.value.name,
                    senderEmail = consumerProfile.value.email,
                    body = firstMessage,
                    messageType = "text",
                    createdAt = "",
                    isMine = true
                )
            }
        }
    // Reading is marked after fetching, so the returned messages are those seen before the mark.
    BackendApi.markConversationRead(conversationId, consumerProfile.value.backendToken)
    return conversationId to messages
}
