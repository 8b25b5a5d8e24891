/*
 * Builds a flow collector that turns each incoming realtime event into refreshes of the app's
 * shared Compose state. Every event is dropped while the consumer's backend token is blank.
 * Otherwise the event's type picks which chat, affiliate, order and provider refresh helpers run,
 * each given the caller's coroutine scope and the MutableState holders it writes to. Unrecognised
 * types fall back to a broad refresh of the inbox and both order lists. After that dispatch, order
 * and provider events may also reload provider listings and the user's own provider profiles,
 * depending on the current screen.
 */
package com.teldedex.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.teldedex.app.data.ProviderCacheStorage
import com.teldedex.app.data.ProviderProfileStorage
import com.teldedex.app.data.ServiceOrderStorage
import com.teldedex.app.model.AffiliateSummary
import com.teldedex.app.model.ChatConversation
import com.teldedex.app.model.ChatMessage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderBalance
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.model.ServiceOrder
import com.teldedex.app.model.ServiceProvider
import com.teldedex.app.notifications.ProviderPaymentAlarmService
import com.teldedex.app.notifications.RealtimeEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * The collector only reads and writes the state objects passed in here, so its updates land in
 * whatever the caller observes; it keeps no state of its own between events.
 */
fun RealtimeEventCollector(
    context: Context,
    consumerProfile: MutableState<ConsumerProfile>,
    scope: CoroutineScope,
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
    serviceOrderStorage: ServiceOrderStorage,
    providerForms: MutableState<List<ProviderProfileForm>>,
    orders: MutableState<List<ServiceOrder>>,
    providerOrders: MutableState<List<ServiceOrder>>,
    pendingApprovalOrder: MutableState<ServiceOrder?>,
    providerProfileStorage: ProviderProfileStorage,
    providerOwnerKey: String,
    providerBalance: MutableState<ProviderBalance?>,
    providerBalanceMessage: MutableState<String>,
    providerCacheStorage: ProviderCacheStorage,
    backendProviders: MutableState<List<ServiceProvider>>,
    affiliateSummary: MutableState<AffiliateSummary?>,
    isAffiliateLoading: MutableState<Boolean>,
    affiliateError: MutableState<String>
): FlowCollector<RealtimeEvent> =
    FlowCollector<RealtimeEvent> { event ->
        if (consumerProfile.value.backendToken.isBlank()) return@FlowCollector
        // Type strings are matched exactly. "order" and "provider" run the same refreshes in this
        // block and differ only in the screen checks after it.
        when (event.type) {
            "chat" -> {
                refreshChatInbox(scope, consumerProfile, chatConversations, chatMessages, chatError, isChatLoading, knownChatMessageIds, context, false)
                // The open conversation is reloaded only while the chat screen shows one, and only
                // if the event names no conversation or names that same one; an event for
                // conversation B while A is open refreshes just the inbox.
                if (screen.value is AppScreen.Chat && activeConversationId.value != null && (event.conversationId.isBlank() || event.conversationId == activeConversationId.value)) {
                    refreshActiveChat(scope, activeConversationId, consumerProfile, activeChatIsSupport, pendingOfferMessages, chatMessages, chatError, false)
                }
            }
            "chat_open" -> openConversationById(scope, consumerProfile, chatError, isChatLoading, chatConversations, activeConversationId, activeChatIsProviderSide, activeChatIsClosed, activeChatIsSupport, chatDraft, screen, pendingOfferMessages, chatMessages, knownChatMessageIds, context, event.conversationId)
            "affiliate" -> refreshAffiliate(scope, consumerProfile, affiliateSummary, isAffiliateLoading, affiliateError, false)
            "order" -> {
                refreshConsumerOrders(scope, consumerProfile, serviceOrderStorage, orders)
                refreshProviderOrders(scope, consumerProfile, serviceOrderStorage, providerForms, orders, providerOrders, pendingApprovalOrder, providerProfileStorage, providerOwnerKey, providerBalance, providerBalanceMessage)
            }
            "provider" -> {
                refreshConsumerOrders(scope, consumerProfile, serviceOrderStorage, orders)
                refreshProviderOrders(scope, consumerProfile, serviceOrderStorage, providerForms, orders, providerOrders, pendingApprovalOrder, providerProfileStorage, providerOwnerKey, providerBalance, providerBalanceMessage)
            }
            "provider_payment_alarm" -> {
                // The screen is switched before the refresh call, so the provider orders view is
                // already showing when its list reload starts.
                screen.value = AppScreen.ProviderOrders
                refreshProviderOrders(scope, consumerProfile, serviceOrderStorage, providerForms, orders, providerOrders, pendingApprovalOrder, providerProfileStorage, providerOwnerKey, providerBalance, providerBalanceMessage)
            }
            "provider_payment_alarm_stop" -> {
                // The alarm service is stopped and the pending approval order cleared before the
                // refresh calls below, which receive that same pendingApprovalOrder state.
                ProviderPaymentAlarmService.stop(context)
                pendingApprovalOrder.value = null
                refreshConsumerOrders(scope, consumerProfile, serviceOrderStorage, orders)
                refreshProviderOrders(scope, consumerProfile, serviceOrderStorage, providerForms, orders, providerOrders, pendingApprovalOrder, providerProfileStorage, providerOwnerKey, providerBalance, providerBalanceMessage)
            }
            else -> {
                // Any other type, including an empty one, refreshes the chat inbox and both order
                // lists but never the provider listings, since the block after this when checks
                // only for order and provider.
                refreshChatInbox(scope, consumerProfile, chatConversations, chatMessages, chatError, isChatLoading, knownChatMessageIds, context, false)
                refreshConsumerOrders(scope, consumerProfile, serviceOrderStorage, orders)
                refreshProviderOrders(scope, consumerProfile, serviceOrderStorage, providerForms, orders, providerOrders, pendingApprovalOrder, providerProfileStorage, providerOwnerKey, providerBalance, providerBalanceMessage)
            }
        }
        // Only order and provider events go on to refresh the provider listings and profiles.
        if (event.type == "order" || event.type == "provider") {
            // Example: an order event on the Home screen reloads provider listings but not the
            // user's provider profiles, and on the Profile screen it does the reverse; a provider
            // event reloads both on any screen.
            if (screen.value is AppScreen.Home || event.type == "provider") refreshProviders(scope, providerCacheStorage, backendProviders)
            if (screen.value is AppScreen.Profile || event.type == "provider") refreshMyProviderProfiles(scope, consumerProfile, providerForms, providerProfileStorage)
        }
    }
