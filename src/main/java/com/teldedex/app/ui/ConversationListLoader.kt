/*
 * Fetches the conversation list, passing both the backend token and the name read from the
 * consumer profile state at call time.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ChatConversation
import com.teldedex.app.model.ConsumerProfile

internal suspend fun loadConversationList(
    consumerProfile: MutableState<ConsumerProfile>
): List<ChatConversation> {
    return BackendApi.fetchConversations(
        consumerProfile.value.backendToken,
        consumerProfile.value.name
    )
}
