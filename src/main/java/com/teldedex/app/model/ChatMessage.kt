/*
 * Immutable record of one conversation message; beyond its text it can carry an image link, a
 * price offer with payment state, and complaint details, with empty strings or null meaning
 * absent.
 */
package com.teldedex.app.model

data class ChatMessage(
    val id: String,
    val conversationId: String,
    val senderUserId: String,
    val senderName: String,
    val senderEmail: String = "",
    val body: String,
    val messageType: String = "text",
    val imageUrl: String? = null,
    val offerPrice: Long? = null,
    val offerPaymentStatus: String = "",
    val bookingActive: Boolean = false,
    val complaintId: String = "",
    val complaintType: String = "",
    val complaintStatus: String = "",
    val complaintExpiresAt: String = "",
    val createdAt: String,
    val isMine: Boolean = false
)
