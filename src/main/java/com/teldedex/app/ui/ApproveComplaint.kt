package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.ConsumerProfileStorage
import com.teldedex.app.data.ProviderProfileStorage
import com.teldedex.app.data.ServiceOrderStorage
import com.teldedex.app.model.ChatMessage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderBalance
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.model.ServiceOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Approves a complaint and sends the given bank account details with it. On success it reloads the
 * profile, chat and order lists, and onDone always receives the outcome.
 */
private suspend fun approveComplaint(
    complaintId: String,
    bankName: String,
    accountHolderName: String,
    accountNumber: String,
    consumerProfile: MutableState<ConsumerProfile>,
    onDone: (Result<String>) -> Unit,
    coroutineScope: CoroutineScope,
    consumerProfileStorage: ConsumerProfileStorage,
    locationMessage: MutableState<String>,
    activeConversationId: MutableState<String>,
    activeChatIsSupport: MutableState<Boolean>,
    pendingOfferMessages: MutableState<List<ChatMessage>>,
    chatMessages: MutableState<List<ChatMessage>>,
    chatError: MutableState<String>,
    serviceOrderStorage: ServiceOrderStorage,
    orders: MutableState<List<ServiceOrder>>,
    providerForms: MutableState<List<ProviderProfileForm>>,
    providerOrders: MutableState<List<ServiceOrder>>,
    pendingApprovalOrder: MutableState<ServiceOrder?>,
    providerProfileStorage: ProviderProfileStorage,
    activeProviderOwnerKey: String,
    providerBalance: MutableState<ProviderBalance?>,
    providerBalanceError: MutableState<String?>
) {
    // runCatching turns any thrown error into a failed Result so that the caller is always
    // notified through onDone.
    val result = runCatching {
        withContext(Dispatchers.IO) {
            // This uses the same endpoint as respondToComplaint, with the fixed response value
            // "approve" and the bank details.
            BackendApi.respondOrderComplaint(
                complaintId,
                "approve",
                "",
                consumerProfile.value.backendToken,
                bankName,
                accountHolderName,
                accountNumber
            )
        }
    }
    result.onSuccess {
        // Only approval also reloads the current profile, alongside the chat and order refreshes.
        refreshCurrentProfile(coroutineScope, consumerProfile, consumerProfileStorage, locationMessage)
        refreshActiveChat(
            coroutineScope,
            activeConversationId,
            consumerProfile,
            activeChatIsSupport,
            pendingOfferMessages,
            chatMessages,
            chatError
        )
        refreshConsumerOrders(coroutineScope, consumerProfile, serviceOrderStorage, orders)
        refreshProviderOrders(
            coroutineScope,
            consumerProfile,
            serviceOrderStorage,
            providerForms,
            orders,
            providerOrders,
            pendingApprovalOrder,
            providerProfileStorage,
            activeProviderOwnerKey,
            providerBalance,
            providerBalanceError
        )
    }
    // This runs after the refresh calls return. It runs on failure too.
    onDone(result)
}
