/*
 * Posts a location message with the given label, then reloads the conversation's messages and
 * marks it read, returning the reloaded list.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ChatMessage
import com.teldedex.app.model.ConsumerProfile

fun sendChatLocationAndReload(
    conversationId: String,
    label: String,
    consumerProfile: MutableState<ConsumerProfile>
): List<ChatMessage> = BackendApi.sendChatLocation(
    conversationId,
    consumerProfile.value.backendToken,
    label
).let {
    // The send result is dropped; each call reads the token anew from consumerProfile.value.
    BackendApi.fetchChatMessages(conversationId, consumerProfile.value.backendToken).also {
        BackendApi.markConversationRead(
            conversationId,
            consumerProfile.value.backendToken
        )
    }
}
