package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile

internal suspend fun respondToComplaint(
    responseValue: String,
    complaintId: String,
    consumerProfile: MutableState<ConsumerProfile>
): String {
    // "arrival_evidence" is never sent as a response value. It goes to the evidence submission
    // call instead.
    return if (responseValue == "arrival_evidence") {
        BackendApi.submitComplaintEvidenceFromChat(complaintId, consumerProfile.value.backendToken)
    } else {
        // The complaint id is passed as the order id. Refund bank details always come from the
        // current profile.
        BackendApi.respondOrderComplaint(
            orderId = complaintId,
            response = responseValue,
            responseDetail = "",
            token = consumerProfile.value.backendToken,
            refundBankName = consumerProfile.value.bankName,
            refundAccountHolderName = consumerProfile.value.bankAccountHolderName,
            refundAccountNumber = consumerProfile.value.bankAccountNumber
        )
    }
}
