package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ChatConversation
import com.teldedex.app.model.ConsumerProfile

internal suspend fun MutableState<ConsumerProfile>.refreshChatInbox(
    token: String,
): List<ChatConversation> {
    // Uses the passed token, not value.backendToken; the profile only supplies its name.
    return BackendApi.fetchConversations(token, value.name)
}
