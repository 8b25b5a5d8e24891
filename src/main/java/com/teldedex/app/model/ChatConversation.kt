package com.teldedex.app.model

/**
 * One chat in the inbox: with a provider, or with support ("support-" ids). Message ids grow, so a
 * last message id above the last read one means an unread message.
 */
data class ChatConversation(
    val id: String,
    val rawSupportConversationId: String = "",
    val conversationKind: String = "provider",
    val consumerName: String = "",
    val consumerPhotoUri: String? = null,
    val providerProfileId: String = "",
    val providerSkillId: String = "",
    val providerName: String = "",
    val providerPhotoUri: String? = null,
    val providerSkill: String = "",
    val priceLabel: String = "",
    val lastMessage: String = "",
    val lastMessageId: Long = 0,
    val lastSenderUserId: String = "",
    val lastSenderEmail: String = "",
    val lastReadMessageId: Long = 0,
    val updatedAt: String = "",
    val status: String = "open",
    val isProviderSide: Boolean = false,
    val isSupport: Boolean = false,
    val orderId: String = ""
) {
    val title: String
        get() = providerName.ifBlank { providerSkill }

    val subtitle: String
        get() = lastMessage

    val hasUnreadMessage: Boolean
        get() = lastMessageId > lastReadMessageId

    fun isClosed(): Boolean = status.lowercase() in setOf("closed", "done", "completed")
}
