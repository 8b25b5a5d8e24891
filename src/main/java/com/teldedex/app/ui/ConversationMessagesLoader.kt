/*
 * Loads one conversation's messages, choosing the support or regular fetch from that
 * conversation's own isSupport flag instead of shared state.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ChatConversation
import com.teldedex.app.model.ChatMessage
import com.teldedex.app.model.ConsumerProfile

internal suspend fun loadConversationMessages(
    conversation: ChatConversation,
    consumerProfile: MutableState<ConsumerProfile>
): List<ChatMessage> {
    return if (conversation.isSupport) {
        BackendApi.fetchSupportChatMessages(conversation.id, consumerProfile.value.backendToken)
    } else {
        BackendApi.fetchChatMessages(conversation.id, consumerProfile.value.backendToken)
            .also {
                // Only regular chats are marked read, and only after their fetch returns; the
                // fetched list is returned unchanged.
                BackendApi.markConversationRead(conversation.id, consumerProfile.value.backendToken)
            }
    }
}
