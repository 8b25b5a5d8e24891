package com.teldedex.app.ui

import com.teldedex.app.model.ChatConversation
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.model.ServiceProvider
import com.teldedex.app.ui.screens.ProviderEditorMode

/**
 * The screens of the app's root; [AppState.screen] holds the one that shows.
 */
sealed class AppScreen {
    data object Home : AppScreen()
    data object Search : AppScreen()
    // Back leads to the screen it was opened from.
    data class ProviderDetail(val provider: ServiceProvider, val from: AppScreen = Home) : AppScreen()
    data object Profile : AppScreen()
    data object ConsumerLogin : AppScreen()
    data object EditProfile : AppScreen()
    data object Orders : AppScreen()
    data object ProviderOrders : AppScreen()
    data object ChatInbox : AppScreen()
    data class Chat(val conversation: ChatConversation, val from: AppScreen = ChatInbox) : AppScreen()
    data object ProviderTerms : AppScreen()
    // The provider data (ProviderProfile) or one service (Service; without a form it adds one).
    data class ProviderEditor(val mode: ProviderEditorMode, val form: ProviderProfileForm? = null) : AppScreen()
    data object ProviderDashboard : AppScreen()
    // Ordering a provider, from its page or from a chat with it (conversationId).
    data class OrderForm(val provider: ServiceProvider, val from: AppScreen, val conversationId: String = "") : AppScreen()
    data object SponsorTerms : AppScreen()
    data object ReferralBalance : AppScreen()
    data object ReferralUsers : AppScreen()
}
