/*
 * Returns a new list, newest updatedAt first; ties keep their input order.
 */
package com.teldedex.app.data

import com.teldedex.app.model.ChatConversation

internal fun List<ChatConversation>.sortConversationsByUpdatedAtDescending(): List<ChatConversation> =
    sortedByDescending { conversation -> conversation.updatedAt }
