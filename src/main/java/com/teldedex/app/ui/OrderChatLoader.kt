/*
 * Opens the chat tied to a service order and returns the conversation id paired with its messages.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ChatMessage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ServiceOrder

internal suspend fun loadOrderChat(
    order: ServiceOrder,
    consumerProfile: MutableState<ConsumerProfile>
): Pair<String, List<ChatMessage>> {
    val conversationId = BackendApi.openOrderChat(
        order,
        consumerProfile.value.backendToken
    )
    val messages = BackendApi.fetchChatMessages(conversationId, consumerProfile.value.backendToken)
    // Marking read comes after the fetch, so a failed fetch leaves the conversation unread; an
    // exception from any of these calls goes to the caller.
    BackendApi.markConversationRead(conversationId, consumerProfile.value.backendToken)
    return conversationId to messages
}
