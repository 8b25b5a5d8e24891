package com.teldedex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.ProviderProfileStorage
import com.teldedex.app.data.ServiceOrderStorage
import com.teldedex.app.model.ChatConversation
import com.teldedex.app.model.ChatMessage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.OrderComplaintDraft
import com.teldedex.app.model.ProviderBalance
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.model.ServiceOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * With no runCatching or withContext here, errors propagate to the caller and the request runs on
 * the caller's dispatcher.
 */
private suspend fun submitComplaintIo(
    order: ServiceOrder,
    draft: OrderComplaintDraft,
    consumerProfile: MutableState<ConsumerProfile>
): String {
    return BackendApi.submitOrderComplaint(
        order.id,
        draft,
        consumerProfile.value.backendToken
    )
}

/**
 * Submits the complaint off the main thread, then updates shared UI state. Any exception becomes a
 * failure result and is not rethrown, so callers handle both outcomes through onResult.
 */
suspend fun submitComplaint(
    order: ServiceOrder,
    draft: OrderComplaintDraft,
    consumerProfile: MutableState<ConsumerProfile>,
    onResult: (Result<String>) -> Unit,
    locationMessage: MutableState<String>,
    scope: CoroutineScope,
    serviceOrderStorage: ServiceOrderStorage,
    orders: MutableState<List<ServiceOrder>>,
    providerForms: MutableState<List<ProviderProfileForm>>,
    providerOrders: MutableState<List<ServiceOrder>>,
    pendingApprovalOrder: MutableState<ServiceOrder?>,
    providerProfileStorage: ProviderProfileStorage,
    providerOwnerKey: String,
    providerBalance: MutableState<ProviderBalance?>,
    providerBalanceMessage: MutableState<String>,
    chatConversations: MutableState<List<ChatConversation>>,
    chatMessages: MutableState<List<ChatMessage>>,
    chatError: MutableState<String>,
    isChatLoading: MutableState<Boolean>,
    knownChatMessageIds: MutableState<Map<String, Long>>,
    context: Context
) {
    runCatching {
        // Only the submission runs on Dispatchers.IO. Both result branches run back on the
        // caller's dispatcher, where the MutableState writes happen.
        withContext(Dispatchers.IO) {
            submitComplaintIo(
                order = order,
                draft = draft,
                consumerProfile = consumerProfile
            )
        }
    }.onSuccess { message ->
        locationMessage.value = message
        // The three refreshes run only on success, so a failed submission leaves orders, provider
        // data and chat as they were.
        refreshConsumerOrders(
            scope = scope,
            consumerProfile = consumerProfile,
            serviceOrderStorage = serviceOrderStorage,
            orders = orders
        )
        refreshProviderOrders(
            scope = scope,
            consumerProfile = consumerProfile,
            serviceOrderStorage = serviceOrderStorage,
            providerForms = providerForms,
            orders = orders,
            providerOrders = providerOrders,
            pendingApprovalOrder = pendingApprovalOrder,
            providerProfileStorage = providerProfileStorage,
            providerOwnerKey = providerOwnerKey,
            providerBalance = providerBalance,
            providerBalanceMessage = providerBalanceMessage
        )
        refreshChatInbox(
            scope = scope,
            consumerProfile = consumerProfile,
            chatConversations = chatConversations,
            chatMessages = chatMessages,
            chatError = chatError,
            isChatLoading = isChatLoading,
            knownChatMessageIds = knownChatMessageIds,
            context = context
        )
        // onResult comes after the status message is set and the refreshes are called, on either
        // path, once per submission.
        onResult(Result.success(message))
    }.onFailure { error ->
        locationMessage.value = error.message ?: "Pengajuan kendala gagal dikirim."
        onResult(Result.failure(error))
    }
}
