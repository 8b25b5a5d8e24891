package com.teldedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.PaymentMethod
import com.teldedex.app.model.PaymentQuote
import com.teldedex.app.model.ServiceOrder
import com.teldedex.app.model.ServiceProvider
import com.teldedex.app.ui.toRupiahDisplay
import kotlin.Unit

/**
 * Keeps no state of its own; it reads and writes the caller's MutableState objects.
 */
internal class OrderFormPreviewItem(
    private val provider: ServiceProvider,
    private val paymentQuote: MutableState<PaymentQuote?>,
    private val paymentMethod: MutableState<PaymentMethod>,
    private val consumerProfile: ConsumerProfile,
    private val conversationId: String,
    private val isLoadingPaymentQuote: MutableState<Boolean>,
    private val paymentQuoteError: MutableState<String?>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        // Read once so the selected quote and the quote list come from the same value.
        val previewQuote = paymentQuote.value

        // previewOrder dimemoisasi berdasarkan harga, metode pembayaran, dan kuotasi terpilih
        val selectedQuote = previewQuote?.methods?.firstOrNull { it.method == paymentMethod.value }
        // Consumer fields, conversationId and the rest of provider are not keys, so changing only
        // those keeps the old order. With no quote, or no entry for the chosen method, fee and
        // total fall back to 0.
        val previewOrder = remember(provider.price, paymentMethod.value, selectedQuote) {
            ServiceOrder(
                id = "preview",
                providerProfileId = provider.providerProfileId.ifBlank { provider.id },
                providerSkillId = provider.providerSkillId,
                providerName = provider.name,
                skill = provider.skill,
                providerPhone = provider.phone,
                consumerName = consumerProfile.name,
                consumerPhone = consumerProfile.phone,
                consumerAddress = consumerProfile.address,
                need = "preview",
                locationMode = "preview",
                receiptStatus = "preview",
                paymentStatus = "preview",
                conversationId = conversationId,
                servicePrice = provider.price.toRupiahDisplay(),
                paymentMethod = paymentMethod.value,
                gatewayFee = selectedQuote?.gatewayFee ?: 0L,
                totalAmount = selectedQuote?.totalAmount ?: 0L,
            )
        }
        // Choosing a method changes a remember key, so the preview order is rebuilt.
        PaymentBreakdownCard(
            order = previewOrder,
            quotes = previewQuote?.methods.orEmpty(),
            isLoading = isLoadingPaymentQuote.value,
            errorMessage = paymentQuoteError.value,
            onMethodSelected = { paymentMethod.value = it },
        )
    }
}
