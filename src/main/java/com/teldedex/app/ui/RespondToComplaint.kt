/*
 * Sends the user's answer to an order complaint to the backend and then reloads the state it
 * touches. answerComplaint launches a coroutine on the given scope and picks a path. With no
 * refund account, the private respondToComplaint runs the public overload on the IO dispatcher.
 * With a refund account, approveComplaint posts a fixed "approve" answer with that account. On
 * success both paths reload the active chat, the consumer orders and the provider orders, and the
 * approval path also reloads the current profile. Both paths then hand their Result to onDone,
 * which writes the text to locationMessage.
 */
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Does no error handling of its own, so any exception from BackendApi reaches the caller, which is
 * the runCatching in the private overload.
 */
internal suspend fun respondToComplaint(
    responseValue: String,
    complaintId: String,
    consumerProfile: MutableState<ConsumerProfile>
): String {
    // This is an exact, case-sensitive match. Only "arrival_evidence" goes to the evidence
    // endpoint, and every other value is sent as the response text itself.
    return if (responseValue == "arrival_evidence") {
        BackendApi.submitComplaintEvidenceFromChat(complaintId, consumerProfile.value.backendToken)
    } else {
        // Refund bank details always come from the
        // current profile.
        BackendApi.respondOrderComplaint(
            complaintId,
            responseValue,
            "",
            consumerProfile.value.backendToken,
            consumerProfile.value.bankName,
            consumerProfile.value.bankAccountHolderName,
            consumerProfile.value.bankAccountNumber
        )
    }
}

/**
 * The three-argument call below resolves to the public overload, because this one needs its extra
 * parameters.
 */
private suspend fun respondToComplaint(
    responseValue: String,
    complaintId: String,
    consumerProfile: MutableState<ConsumerProfile>,
    onDone: (Result<String>) -> Unit,
    coroutineScope: CoroutineScope,
    activeConversationId: MutableState<String?>,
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
    providerOwnerKey: String,
    providerBalance: MutableState<ProviderBalance?>,
    providerBalanceMessage: MutableState<String>
) {
    val result = runCatching {
        withContext(Dispatchers.IO) {
            // Runs inside runCatching, so a backend exception becomes a failed Result instead of
            // ending the launched coroutine.
            respondToComplaint(responseValue, complaintId, consumerProfile)
        }
    }
    // The refreshes run only on success; a failed answer leaves chat and order state as it was.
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
        // Receives both the consumer and provider order lists, along with the provider balance and
        // pending-approval state.
        refreshProviderOrders(
            coroutineScope,
            consumerProfile,
            serviceOrderStorage,
            providerForms,
            orders,
            providerOrders,
            pendingApprovalOrder,
            providerProfileStorage,
            providerOwnerKey,
            providerBalance,
            providerBalanceMessage
        )
    }
    // Runs on both outcomes. On success it runs after the refresh calls have been made.
    onDone(result)
}

/**
 * Works like the private respondToComplaint, but always sends "approve" and takes the refund bank
 * details from its arguments rather than from the stored profile.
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
    activeConversationId: MutableState<String?>,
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
    providerOwnerKey: String,
    providerBalance: MutableState<ProviderBalance?>,
    providerBalanceMessage: MutableState<String>
) {
    val result = runCatching {
        withContext(Dispatchers.IO) {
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
        // Only the approval path reloads the current profile. It passes locationMessage to that
        // reload, and onDone writes to the same state.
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
            providerOwnerKey,
            providerBalance,
            providerBalanceMessage
        )
    }
    // The caller's onDone sets locationMessage to the success text or the error text.
    onDone(result)
}

/**
 * Sends the chat's answer to a complaint with the app's state: an approval with a refund account
 * (bank name, account holder, account number) goes through approveComplaint, any other answer
 * through respondToComplaint. The outcome is told in the snackbar.
 */
internal fun AppState.answerComplaint(scope: CoroutineScope, complaintId: String, response: String, refundAccount: List<String>?) {
    // On success this shows the backend's reply. On failure it shows the exception message, or the
    // fixed fallback text when that message is null.
    val onDone = { result: Result<String> -> locationMessage.value = result.fold({ it }, { it.message ?: "Jawaban gagal dikirim." }) }
    scope.launch {
        // The choice rests on refundAccount alone. On the non-null branch the response argument is
        // not used, and "approve" is sent.
        if (refundAccount == null) {
            respondToComplaint(
                response, complaintId, consumerProfile, onDone, scope, activeConversationId, activeChatIsSupport, pendingOfferMessages,
                chatMessages, chatError, serviceOrderStorage, orders, providerForms, providerOrders, pendingApprovalOrder,
                providerProfileStorage, providerOwnerKey, providerBalance, providerBalanceMessage
            )
        } else {
            // refundAccount must hold at least three entries, read as bank name, account holder
            // and account number. For example, a list of three values gives those values in that
            // order.
            approveComplaint(
                complaintId, refundAccount[0], refundAccount[1], refundAccount[2], consumerProfile, onDone, scope, consumerProfileStorage,
                locationMessage, activeConversationId, activeChatIsSupport, pendingOfferMessages, chatMessages, chatError,
                serviceOrderStorage, orders, providerForms, providerOrders, pendingApprovalOrder, providerProfileStorage,
                providerOwnerKey, providerBalance, providerBalanceMessage
            )
        }
    }
}
