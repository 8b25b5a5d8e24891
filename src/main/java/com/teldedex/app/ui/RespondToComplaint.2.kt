package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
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
 * Sends the consumer's response to a complaint. On success it reloads the active chat and both
 * order lists, and onDone always receives the outcome, including failures.
 */
private suspend fun respondToComplaint(
    responseValue: String,
    complaintId: String,
    consumerProfile: MutableState<ConsumerProfile>,
    onDone: (Result<String>) -> Unit,
    coroutineScope: CoroutineScope,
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
    // runCatching turns any thrown error, such as a network failure, into a failed Result so that
    // onDone still runs.
    val result = runCatching {
        withContext(Dispatchers.IO) {
            // The three bank-detail arguments are empty here. Only approveComplaint fills them.
            BackendApi.respondOrderComplaint(
                complaintId,
                responseValue,
                "",
                consumerProfile.value.backendToken,
                "",
                "",
                ""
            )
        }
    }
    // Refreshes run only after the backend accepted the response. A failed call leaves the current
    // state untouched.
    result.onSuccess {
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
