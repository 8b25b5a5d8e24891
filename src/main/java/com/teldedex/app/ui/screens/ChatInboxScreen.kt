package com.teldedex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teldedex.app.model.ChatConversation
import com.teldedex.app.ui.components.Avatar
import com.teldedex.app.ui.components.EmptyState
import com.teldedex.app.ui.theme.DarkText
import com.teldedex.app.ui.theme.LocalGreen
import com.teldedex.app.ui.theme.SoftBackground

@Composable
fun ChatInboxScreen(
    padding: PaddingValues,
    conversations: List<ChatConversation>,
    isLoading: Boolean,
    error: String?,
    onBack: () -> Unit,
    onOpenConversation: (ChatConversation) -> Unit,
    onDeleteConversation: (ChatConversation) -> Unit
) {
    // Held with remember, so the tab and any pending delete survive recomposition but reset when
    // the screen leaves composition.
    var selectedTab by remember { mutableStateOf(ChatInboxTab.ACTIVE) }
    var deleteTarget by remember { mutableStateOf<ChatConversation?>(null) }
    // Recomputed only when the list or the tab changes, not on every recomposition.
    val visibleConversations = remember(conversations, selectedTab) {
        // Support chats are always listed; other chats only once they have a message.
        conversations
            .filter { conversation -> conversation.isSupport() || conversation.lastMessageId > 0L }
            .filter { conversation ->
                when (selectedTab) {
                    ChatInboxTab.ACTIVE -> !conversation.isClosed()
                    ChatInboxTab.DONE -> conversation.isClosed()
                }
            }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SoftBackground)
            .padding(padding)
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item { ChatInboxHeader(onBack) }
            // An error adds a banner above the tabs but does not hide the conversations already
            // loaded.
            if (error != null) {
                item { ChatErrorBanner(error) }
            }
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    ChatTabButton(
                        text = "Aktif",
                        selected = selectedTab == ChatInboxTab.ACTIVE,
                        modifier = Modifier.weight(1f),
                        onClick = { selectedTab = ChatInboxTab.ACTIVE }
                    )
                    ChatTabButton(
                        text = "Selesai",
                        selected = selectedTab == ChatInboxTab.DONE,
                        modifier = Modifier.weight(1f),
                        onClick = { selectedTab = ChatInboxTab.DONE }
                    )
                }
            }
            if (visibleConversations.isEmpty()) {
                // isLoading is passed so the empty state can tell a list still loading from one
                // that is really empty.
                item { ChatEmptyState(isLoading, selectedTab) }
            } else {
                // Keys are conversation ids, so ids must be unique among the visible rows;
                // LazyColumn rejects duplicate keys.
                items(
                    count = visibleConversations.size,
                    key = { index -> visibleConversations[index].id }
                ) { index ->
                    val conversation = visibleConversations[index]
                    ChatConversationCard(
                        conversation = conversation,
                        showDelete = selectedTab == ChatInboxTab.ACTIVE,
                        onOpenConversation = onOpenConversation,
                        onDeleteConversation = { deleteTarget = it }
                    )
                }
            }
        }

        // The conversation is captured here, so the callback gets the same item even after
        // deleteTarget is cleared to close the dialog.
        deleteTarget?.let { conversation ->
            AlertDialog(
                onDismissRequest = { deleteTarget = null },
                confirmButton = {
                    Button(
                        onClick = {
                            deleteTarget = null
                            onDeleteConversation(conversation)
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = LocalGreen)
                    ) { Text("Hapus") }
                },
                dismissButton = {
                    TextButton(onClick = { deleteTarget = null }) { Text("Batal") }
                },
                title = { Text("Hapus chat?") },
                text = {
                    Text("Chat aktif dengan ${conversation.inboxTitle()} akan dihapus dari daftar.")
                }
            )
        }
    }
}

@Composable
private fun ChatInboxHeader(onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali") }
        Text("Chat", color = DarkText, fontSize = 20.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
internal fun ChatErrorBanner(error: String) {
    Text(
        error,
        Modifier.fillMaxWidth().background(Color(0xFFFDECEA), RoundedCornerShape(8.dp)).padding(12.dp),
        color = MaterialTheme.colorScheme.error
    )
}

@Composable
private fun ChatEmptyState(isLoading: Boolean, selectedTab: ChatInboxTab) {
    EmptyState(
        when {
            isLoading -> "Memuat chat..."
            selectedTab == ChatInboxTab.ACTIVE -> "Belum ada chat aktif."
            else -> "Belum ada chat selesai."
        }
    )
}

@Composable
private fun ChatTabButton(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Card(
        onClick = onClick,
        modifier = modifier.height(42.dp),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = if (selected) LocalGreen else Color.White)
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Selected tabs use white text on the green fill; unselected ones use dark text on
            // white.
            Text(text, color = if (selected) Color.White else Color(0xFF101214), fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun ChatConversationCard(
    conversation: ChatConversation,
    showDelete: Boolean,
    onOpenConversation: (ChatConversation) -> Unit,
    onDeleteConversation: (ChatConversation) -> Unit
) {
    val title = conversation.inboxTitle()
    val photo = conversation.inboxPhotoUri()
    // Names the role of the party whose title and photo show: the consumer on the provider side.
    val roleText = if (conversation.isProviderSide()) "Pengguna" else "Penyedia"

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(3.dp, RoundedCornerShape(8.dp), ambientColor = Color(0x0D000000), spotColor = Color(0x0D000000))
            .clickable { onOpenConversation(conversation) },
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar gets the title as well as the photo, which may be null.
            Avatar(title, 48, photo)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    title,
                    color = Color(0xFF101214),
                    fontWeight = if (conversation.hasUnreadMessage) FontWeight.ExtraBold else FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                RoleBadge(roleText)
                // Falls back to the provider skill when the subtitle is blank.
                Text(
                    text = conversation.subtitle.ifBlank { conversation.providerSkill },
                    color = Color(0xFF65707A),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = formatChatTime(conversation.updatedAt),
                    color = Color(0xFF65707A),
                    style = MaterialTheme.typography.bodySmall
                )
                if (conversation.hasUnreadMessage) {
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .background(LocalGreen, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = unreadCountLabel(conversation),
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            Spacer(Modifier.width(4.dp))
            Icon(Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(22.dp), tint = Color(0xFF65707A))
            if (showDelete) {
                IconButton(
                    onClick = { onDeleteConversation(conversation) },
                    modifier = Modifier.size(30.dp)
                ) {
                    Icon(Icons.Default.Delete, contentDescription = "Hapus chat")
                }
            }
        }
    }
}

@Composable
private fun RoleBadge(text: String) {
    Text(
        text,
        modifier = Modifier
            .background(Color(0xFFE6F6EC), RoundedCornerShape(7.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = Color(0xFF078335),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * On the provider side the other party is the consumer, with "Pengguna" when the name is blank;
 * otherwise the provider name is used, falling back to the skill.
 */
internal fun ChatConversation.inboxTitle(): String = if (isProviderSide()) {
    consumerName.ifBlank { "Pengguna" }
} else {
    providerName.ifBlank { providerSkill }
}

/**
 * Picks the photo of the same party as inboxTitle, so the avatar and the name always match.
 */
private fun ChatConversation.inboxPhotoUri(): String? = if (isProviderSide()) {
    consumerPhotoUri
} else {
    providerPhotoUri
}

internal fun formatChatTime(value: String): String {
    // A blank timestamp shows nothing rather than a partial string.
    if (value.isBlank()) return ""
    // Text after the first 'T' is kept, then fractional seconds and a '+' offset are cut, so
    // "14:30:05.123+07:00" gives "14:30". Without a 'T' the whole value is checked instead.
    val timePart = value.substringAfter('T', value).substringBefore('.').substringBefore('+')
    // Only a leading "hh:mm" shape is shown as a time; anything else falls back to its first 10
    // characters, which is the whole string if shorter.
    return if (timePart.length >= 5 && timePart[2] == ':') {
        timePart.take(5)
    } else {
        value.take(10)
    }
}

private fun unreadCountLabel(conversation: ChatConversation): String {
    // The count is the gap between the last message id and the last read id, e.g. 120 - 15 = 105,
    // shown as "99+". It is raised to at least 1 because this label is drawn only when
    // hasUnreadMessage is set, even if the read id is equal or ahead.
    val unreadCount = (conversation.lastMessageId - conversation.lastReadMessageId)
        .coerceAtLeast(1L)
    return if (unreadCount > 99L) "99+" else unreadCount.toString()
}

// The conversation's side flags, read as calls.
private fun ChatConversation.isSupport() = isSupport
private fun ChatConversation.isProviderSide() = isProviderSide

/**
 * Chat inbox tabs, declared order ACTIVE then DONE.
 */
private enum class ChatInboxTab { ACTIVE, DONE }
