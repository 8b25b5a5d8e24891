/*
 * Starts a support chat for an order and returns its prefixed id along with its messages.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ChatMessage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ServiceOrder

internal suspend fun loadSupportOrderChat(
    order: ServiceOrder,
    consumerProfile: MutableState<ConsumerProfile>
): Pair<String, List<ChatMessage>> {
    // The id from startSupportOrderChat gets a support- prefix, so 42 becomes support-42. Both the
    // message fetch and the caller use this prefixed id, and nothing is marked read.
    val conversationId = "support-${BackendApi.startSupportOrderChat(order.id, consumerProfile.value.backendToken)}"
    val messages = BackendApi.fetchSupportChatMessages(conversationId, consumerProfile.value.backendToken)
    return conversationId to messages
}
