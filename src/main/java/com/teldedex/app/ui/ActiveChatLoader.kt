package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ChatMessage
import com.teldedex.app.model.ConsumerProfile

internal suspend fun loadActiveChat(
    conversationId: String,
    activeChatIsSupport: MutableState<Boolean>,
    consumerProfile: MutableState<ConsumerProfile>
): List<ChatMessage> {
    // The flag is read once per call to pick the endpoint; only non-support chats are marked read,
    // after their messages load.
    return if (activeChatIsSupport.value) {
        BackendApi.fetchSupportChatMessages(conversationId, consumerProfile.value.backendToken)
    } else {
        BackendApi.fetchChatMessages(conversationId, consumerProfile.value.backendToken)
            .also {
                BackendApi.markConversationRead(conversationId, consumerProfile.value.backendToken)
            }
    }
}
