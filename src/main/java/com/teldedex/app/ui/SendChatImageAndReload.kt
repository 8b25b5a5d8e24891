/*
 * Sends an image data URL to a conversation, reloads its messages, marks it read and returns the
 * reloaded list.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ChatMessage
import com.teldedex.app.model.ConsumerProfile

fun sendChatImageAndReload(
    conversationId: String,
    imageDataUrl: String,
    consumerProfile: MutableState<ConsumerProfile>
): List<ChatMessage> = BackendApi.sendChatImage(
    conversationId,
    consumerProfile.value.backendToken,
    imageDataUrl,
).let {
    // The send result is ignored; nothing here is caught, so a failed send skips both later calls.
    BackendApi.fetchChatMessages(
        conversationId,
        consumerProfile.value.backendToken
    ).also {
        BackendApi.markConversationRead(
            conversationId,
            consumerProfile.value.backendToken
        )
    }
}
