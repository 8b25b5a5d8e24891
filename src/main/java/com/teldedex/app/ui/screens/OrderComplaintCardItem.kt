package com.teldedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.teldedex.app.model.OrderComplaintDraft

// List item of the complaint screen: the complaint form inside a rounded card.
@Composable
internal fun LazyItemScope.OrderComplaintCardItem(
    providerInitiated: Boolean,
    type: MutableState<String>,
    bankName: MutableState<String>,
    holderName: MutableState<String>,
    accountNumber: MutableState<String>,
    onSubmit: (OrderComplaintDraft, (Result<String>) -> Unit) -> Unit,
    showConfirmation: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
    requestedDate: MutableState<String>,
    requestedTime: MutableState<String>,
    reasonCode: MutableState<String>,
    reasonText: MutableState<String>,
    feedback: MutableState<String>,
) {
    // The card only frames the form, with fixed corners and a fixed container colour.
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF7E0))
    ) {
        // Every field arrives as a MutableState owned by the caller, so the item keeps no state of
        // its own. Values typed into the form therefore outlive this item being scrolled out of
        // the list and disposed, and the caller reads the same holders the form writes.
        OrderComplaintCardContent(
            providerInitiated = providerInitiated,
            type = type,
            bankName = bankName,
            holderName = holderName,
            accountNumber = accountNumber,
            onSubmit = onSubmit,
            showConfirmation = showConfirmation,
            submitting = submitting,
            requestedDate = requestedDate,
            requestedTime = requestedTime,
            reasonCode = reasonCode,
            reasonText = reasonText,
            feedback = feedback,
        )
    }
}
