package com.teldedex.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ChatConversation
import com.teldedex.app.model.ChatMessage
import com.teldedex.app.model.ConsumerProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun MutableState<ConsumerProfile>.refreshChatInbox(
    token: String,
): List<ChatConversation> {
    // Uses the passed token, not value.backendToken; the profile only supplies its name.
    return BackendApi.fetchConversations(token, value.name)
}

/**
 * Loads the inbox into chatConversations. A conversation whose last message is newer than the one
 * known from the previous load, and unread, is announced in a toast; knownChatMessageIds then holds
 * each conversation's last message id. A failure is told in chatError.
 */
internal suspend fun loadChatInbox(
    consumerProfile: MutableState<ConsumerProfile>,
    chatConversations: MutableState<List<ChatConversation>>,
    chatError: MutableState<String>,
    knownChatMessageIds: MutableState<Map<String, Long>>,
    context: Context
) {
    runCatching { withContext(Dispatchers.IO) { consumerProfile.refreshChatInbox(consumerProfile.value.backendToken) } }
        .onSuccess { conversations ->
            val known = knownChatMessageIds.value
            conversations.filter { c -> c.hasUnreadMessage && known[c.id]?.let { it < c.lastMessageId } == true }
                // Toasts need the main thread.
                .forEach { ContextCompat.getMainExecutor(context).execute { Toast.makeText(context, "Pesan baru: ${it.lastMessage}", Toast.LENGTH_SHORT).show() } }
            knownChatMessageIds.value = conversations.associate { it.id to it.lastMessageId }
            chatConversations.value = conversations
            chatError.value = ""
        }
        .onFailure { chatError.value = it.message ?: "Chat gagal dimuat." }
}

/**
 * Reloads the chat inbox (see [loadChatInbox]), with isChatLoading set meanwhile if [showLoading].
 * Without a login the inbox and the open chat's messages are emptied.
 */
fun refreshChatInbox(
    scope: CoroutineScope,
    consumerProfile: MutableState<ConsumerProfile>,
    chatConversations: MutableState<List<ChatConversation>>,
    chatMessages: MutableState<List<ChatMessage>>,
    chatError: MutableState<String>,
    isChatLoading: MutableState<Boolean>,
    knownChatMessageIds: MutableState<Map<String, Long>>,
    context: Context,
    showLoading: Boolean = true
) {
    if (consumerProfile.value.backendToken.isBlank()) {
        chatConversations.value = emptyList()
        chatMessages.value = emptyList()
        return
    }
    scope.launch {
        if (showLoading) isChatLoading.value = true
        loadChatInbox(consumerProfile, chatConversations, chatError, knownChatMessageIds, context)
        isChatLoading.value = false
    }
}
