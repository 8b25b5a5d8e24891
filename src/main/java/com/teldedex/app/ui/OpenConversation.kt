package com.teldedex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.teldedex.app.model.ChatConversation
import com.teldedex.app.model.ChatMessage
import com.teldedex.app.model.ConsumerProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Makes [conversation] the open chat, with the messages already loaded for it, and shows it; Back
 * leads to [from].
 */
fun showConversation(
    conversation: ChatConversation,
    messages: List<ChatMessage>,
    from: AppScreen,
    activeConversationId: MutableState<String?>,
    activeChatIsProviderSide: MutableState<Boolean>,
    activeChatIsClosed: MutableState<Boolean>,
    activeChatIsSupport: MutableState<Boolean>,
    chatDraft: MutableState<String>,
    chatMessages: MutableState<List<ChatMessage>>,
    screen: MutableState<AppScreen>
) {
    activeConversationId.value = conversation.id
    activeChatIsProviderSide.value = conversation.isProviderSide
    activeChatIsClosed.value = conversation.isClosed()
    activeChatIsSupport.value = conversation.isSupport
    chatDraft.value = ""
    chatMessages.value = messages
    screen.value = AppScreen.Chat(conversation, from)
}

/** Shows a conversation of the inbox and loads its messages. */
fun openConversation(
    scope: CoroutineScope,
    conversation: ChatConversation,
    consumerProfile: MutableState<ConsumerProfile>,
    activeConversationId: MutableState<String?>,
    activeChatIsProviderSide: MutableState<Boolean>,
    activeChatIsClosed: MutableState<Boolean>,
    activeChatIsSupport: MutableState<Boolean>,
    chatDraft: MutableState<String>,
    screen: MutableState<AppScreen>,
    pendingOfferMessages: MutableState<List<ChatMessage>>,
    chatMessages: MutableState<List<ChatMessage>>,
    chatError: MutableState<String>
) {
    showConversation(conversation, emptyList(), AppScreen.ChatInbox, activeConversationId, activeChatIsProviderSide, activeChatIsClosed, activeChatIsSupport, chatDraft, chatMessages, screen)
    refreshActiveChat(scope, activeConversationId, consumerProfile, activeChatIsSupport, pendingOfferMessages, chatMessages, chatError)
}

/**
 * Opens the inbox's conversation with this id, loading the inbox first when it lacks it (a chat
 * that began since); an id the inbox doesn't list opens nothing.
 */
fun openConversationById(
    scope: CoroutineScope,
    consumerProfile: MutableState<ConsumerProfile>,
    chatError: MutableState<String>,
    isChatLoading: MutableState<Boolean>,
    chatConversations: MutableState<List<ChatConversation>>,
    activeConversationId: MutableState<String?>,
    activeChatIsProviderSide: MutableState<Boolean>,
    activeChatIsClosed: MutableState<Boolean>,
    activeChatIsSupport: MutableState<Boolean>,
    chatDraft: MutableState<String>,
    screen: MutableState<AppScreen>,
    pendingOfferMessages: MutableState<List<ChatMessage>>,
    chatMessages: MutableState<List<ChatMessage>>,
    knownChatMessageIds: MutableState<Map<String, Long>>,
    context: Context,
    conversationId: String
) {
    scope.launch {
        if (chatConversations.value.none { it.id == conversationId }) {
            isChatLoading.value = true
            loadChatInbox(consumerProfile, chatConversations, chatError, knownChatMessageIds, context)
            isChatLoading.value = false
        }
        chatConversations.value.find { it.id == conversationId }?.let { conversation ->
            openConversation(scope, conversation, consumerProfile, activeConversationId, activeChatIsProviderSide, activeChatIsClosed, activeChatIsSupport, chatDraft, screen, pendingOfferMessages, chatMessages, chatError)
        }
    }
}

/**
 * Opens the chat that [load] starts or finds (a first chat with a provider, an order's chat or its
 * support chat) and shows it with the messages it loaded, named and flagged as the inbox lists it;
 * Back leads to [from]. A failure is told in locationMessage.
 */
fun openLoadedChat(
    scope: CoroutineScope,
    consumerProfile: MutableState<ConsumerProfile>,
    locationMessage: MutableState<String>,
    activeConversationId: MutableState<String?>,
    activeChatIsProviderSide: MutableState<Boolean>,
    activeChatIsClosed: MutableState<Boolean>,
    activeChatIsSupport: MutableState<Boolean>,
    chatDraft: MutableState<String>,
    chatMessages: MutableState<List<ChatMessage>>,
    screen: MutableState<AppScreen>,
    from: AppScreen,
    load: suspend () -> Pair<String, List<ChatMessage>>
) {
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                val (conversationId, messages) = load()
                val listed = consumerProfile.refreshChatInbox(consumerProfile.value.backendToken).find { it.id == conversationId }
                (listed ?: ChatConversation(conversationId)) to messages
            }
        }.onSuccess { (conversation, messages) ->
            showConversation(conversation, messages, from, activeConversationId, activeChatIsProviderSide, activeChatIsClosed, activeChatIsSupport, chatDraft, chatMessages, screen)
        }.onFailure { locationMessage.value = it.message ?: "Chat gagal dibuka." }
    }
}
