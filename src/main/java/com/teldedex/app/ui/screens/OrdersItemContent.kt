/*
 * Shows the detail view of one selected order as a lazy list item and picks the consumer or
 * provider variant by mode. Most order actions pass straight through from the caller. Deleting and
 * reporting an issue also write to the selection and complaint state holders that the caller
 * shares.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.teldedex.app.model.ServiceOrder

// Detail item for the selected order, shown as the consumer or the provider view depending on the mode.
internal class OrdersItemContent(
    private val mode: OrdersMode,
    private val selectedOrder: ServiceOrder,
    private val onUpdateOrder: (ServiceOrder) -> Unit,
    private val onPayOrder: (ServiceOrder) -> Unit,
    private val onDeleteOrder: (String) -> Unit,
    private val selectedOrderIdState: MutableState<String?>,
    private val onOpenChat: (ServiceOrder) -> Unit,
    private val complaintOrderIdState: MutableState<String?>,
    private val onSendOrderWorkOtp: (ServiceOrder, String, (Result<String>) -> Unit) -> Unit,
    private val onVerifyOrderWorkOtp: (ServiceOrder, String, String, (Result<ServiceOrder>) -> Unit) -> Unit,
    private val onUploadOrderCompletionPhoto: (ServiceOrder, String, Int, (Result<String>) -> Unit) -> Unit,
    private val onOpenSupportChat: (ServiceOrder) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Any mode other than CONSUMER goes to the provider branch, so a new mode value would show
        // the provider detail.
        if (mode == OrdersMode.CONSUMER) {
            // Delete is wrapped: the caller first removes the order by id, then the selection is
            // cleared so the detail no longer points at the deleted order.
            ConsumerOrderDetail(
                order = selectedOrder,
                onUpdateOrder = onUpdateOrder,
                onPayOrder = onPayOrder,
                onDeleteOrder = {
                    onDeleteOrder(selectedOrder.id)
                    setSelectedOrderId(selectedOrderIdState, null)
                },
                onOpenChat = onOpenChat,
                onReportIssue = { order -> setComplaintOrderId(complaintOrderIdState, order.id) },
                onOpenSupportChat = onOpenSupportChat
            )
        } else {
            // The provider view gets the work OTP and completion photo callbacks but no pay,
            // delete or support chat action.
            ProviderOrderDetail(
                order = selectedOrder,
                onUpdateOrder = onUpdateOrder,
                onSendWorkOtp = onSendOrderWorkOtp,
                onVerifyWorkOtp = onVerifyOrderWorkOtp,
                onUploadCompletionPhoto = onUploadOrderCompletionPhoto,
                onOpenChat = onOpenChat,
                onReportIssue = { order -> setComplaintOrderId(complaintOrderIdState, order.id) }
            )
        }
    }
}
