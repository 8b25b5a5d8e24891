package com.teldedex.app.ui

import androidx.compose.runtime.MutableState

import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ChatConversation
import com.teldedex.app.model.ConsumerProfile

internal fun deleteConversation(
    conversation: ChatConversation,
    consumerProfile: MutableState<ConsumerProfile>
) {
    val profile = consumerProfile.value
    // Support conversations go through their own delete call; both branches use the token read
    // once above.
    if (conversation.isSupport) {
        BackendApi.deleteSupportConversation(conversation.id, profile.backendToken)
    } else {
        BackendApi.deleteConversation(conversation.id, profile.backendToken)
    }
}
