/*
 * Deletes a chat conversation on the backend and then drops it from the inbox state. The plain
 * helper chooses between the support and the regular delete call from the conversation flag. The
 * public overload runs that helper on the IO dispatcher inside the given scope. After that it
 * either removes the conversation from chatConversations or writes an error message to chatError.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState

import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ChatConversation
import com.teldedex.app.model.ConsumerProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun deleteConversation(
    conversation: ChatConversation,
    consumerProfile: MutableState<ConsumerProfile>
) {
    val profile = consumerProfile.value
    // Support conversations go through their own delete call.
    if (conversation.isSupport) {
        BackendApi.deleteSupportConversation(conversation.id, profile.backendToken)
    } else {
        BackendApi.deleteConversation(conversation.id, profile.backendToken)
    }
}

/** Deletes a conversation and drops it from the inbox; a failure is told in chatError. */
fun deleteConversation(
    scope: CoroutineScope,
    conversation: ChatConversation,
    consumerProfile: MutableState<ConsumerProfile>,
    chatConversations: MutableState<List<ChatConversation>>,
    chatError: MutableState<String>
) {
    scope.launch {
        // The list is changed only after the backend call returns, so a failed delete leaves the
        // conversation shown. The minus operator drops only the first element equal to
        // conversation.
        runCatching { withContext(Dispatchers.IO) { deleteConversation(conversation, consumerProfile) } }
            .onSuccess { chatConversations.value -= conversation }
            .onFailure { chatError.value = it.message ?: "Chat gagal dihapus." }
    }
}
