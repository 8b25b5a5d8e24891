/*
 * Builds the payment-preview entry of a lazy list for a service order: it turns the provider,
 * consumer profile and currently selected payment method into a ServiceOrder and shows its payment
 * breakdown. State is shared through the MutableState fields, so the quote, loading flag, error
 * and chosen method come from the caller and are read on every composition. Picking a method in
 * the card writes back to paymentMethod. That write recomposes the item, rebuilds the order for
 * the new method's quote and refreshes the sums.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.PaymentMethod
import com.teldedex.app.model.PaymentMethodQuote
import com.teldedex.app.model.PaymentQuote
import com.teldedex.app.model.ServiceOrder
import com.teldedex.app.model.ServiceProvider
import com.teldedex.app.model.finance
import com.teldedex.app.model.toRupiahText
import com.teldedex.app.ui.theme.DarkText
import com.teldedex.app.ui.theme.MutedText
import com.teldedex.app.ui.toRupiahDisplay

internal class OrderFormPreviewItem(
    private val provider: ServiceProvider,
    private val paymentQuote: MutableState<PaymentQuote?>,
    private val paymentMethod: MutableState<PaymentMethod>,
    private val consumerProfile: ConsumerProfile,
    private val conversationId: String,
    private val isLoadingPaymentQuote: MutableState<Boolean>,
    private val paymentQuoteError: MutableState<String?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        // Reading the quote once gives the selected quote and the method list the same snapshot;
        // reading .value here also subscribes the item to later quote changes.
        val previewQuote = paymentQuote.value

        // previewOrder dimemoisasi berdasarkan harga, metode pembayaran, dan kuotasi terpilih
        val selectedQuote = previewQuote?.methods?.firstOrNull { it.method == paymentMethod.value }
        // Only price, method and selected quote are keys, so a change to consumerProfile or
        // conversationId alone keeps the earlier order.
        val previewOrder = remember(provider.price, paymentMethod.value, selectedQuote) {
            // If no quote matches the method, for example while quotes are still loading, the
            // gateway fee and total fall back to 0L; a blank providerProfileId falls back to
            // provider.id.
            ServiceOrder(
                id = "preview",
                providerId = provider.providerProfileId.ifBlank { provider.id },
                providerSkillId = provider.providerSkillId,
                providerName = provider.name,
                providerSkill = provider.skill,
                providerPhone = provider.phone,
                consumerName = consumerProfile.name,
                consumerPhone = consumerProfile.phone,
                consumerAddress = consumerProfile.address,
                need = "preview",
                date = "preview",
                time = "preview",
                addressNote = "preview",
                paymentStatus = "preview",
                conversationId = conversationId,
                paymentAmount = provider.price.toRupiahDisplay(),
                paymentMethod = paymentMethod.value,
                paymentGatewayFee = selectedQuote?.gatewayFee ?: 0L,
                paymentTotalAmount = selectedQuote?.totalAmount ?: 0L,
            )
        }
        // The callback closes the loop: setting paymentMethod changes a remember key, so the next
        // composition builds a new order and the card finds that method's quote.
        PaymentBreakdownCard(
            order = previewOrder,
            quotes = previewQuote?.methods.orEmpty(),
            isLoading = isLoadingPaymentQuote.value,
            errorMessage = paymentQuoteError.value,
            onMethodSelected = { paymentMethod.value = it },
        )
    }
}

/**
 * The payment method menu and, for the chosen method's quote, the order's sums: price, service
 * fee, the method's gateway fee and the total to pay.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PaymentBreakdownCard(
    order: ServiceOrder,
    quotes: List<PaymentMethodQuote>,
    isLoading: Boolean,
    errorMessage: String?,
    onMethodSelected: (PaymentMethod) -> Unit,
) {
    // Menu open state lives only in this card and survives recomposition through remember.
    val expanded = remember { mutableStateOf(false) }
    // A null quote means the chosen method has no quote yet, which hides the whole breakdown
    // below.
    val quote = quotes.firstOrNull { it.method == order.paymentMethod }
    Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Rincian Pembayaran", color = DarkText, fontWeight = FontWeight.Black)
            if (isLoading) Text("Menghitung biaya...", color = MutedText)
            errorMessage?.let { Text(it, color = Color(0xFFD14343)) }
            // The loading and error lines are independent of this check, so either can show next
            // to the menu.
            if (quotes.isNotEmpty()) {
                ExposedDropdownMenuBox(expanded.value, { expanded.value = it }) {
                    // The read-only field only shows the chosen method's label; menuAnchor
                    // positions the menu under it.
                    OutlinedTextField(
                        order.paymentMethod.label, {}, Modifier.fillMaxWidth().menuAnchor(), readOnly = true,
                        label = { Text("Metode Pembayaran") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded.value) },
                        shape = RoundedCornerShape(8.dp)
                    )
                    // Dismissing the menu, for example by tapping outside, closes it without
                    // changing the method.
                    ExposedDropdownMenu(expanded.value, { expanded.value = false }) {
                        // The items get the quoted methods in quote order, the selection callback
                        // and the open state.
                        PaymentMethodDropdownItems(quotes.map { it.method }, onMethodSelected, expanded).run { Content() }
                    }
                }
            }
            if (quote != null) {
                // The amounts come from the order's own fields through finance(), while the fee
                // note comes from the quote itself.
                val finance = order.finance()
                BreakdownRow("Harga Jasa", finance.grossAmount)
                BreakdownRow("Biaya Layanan", finance.customerServiceFee)
                BreakdownRow("Biaya Pembayaran", finance.paymentGatewayFee)
                Text(quote.feeNote, color = MutedText, style = MaterialTheme.typography.bodySmall)
                BreakdownRow("Total Bayar", finance.customerTotal, FontWeight.Black)
            }
        }
    }
}

/**
 * Puts the label at the left edge and the amount at the right, with both texts in the same weight,
 * so the total can be set in bold.
 */
@Composable
private fun BreakdownRow(label: String, amount: Long, weight: FontWeight = FontWeight.Normal) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = DarkText, fontWeight = weight)
        Text(amount.toRupiahText(), color = DarkText, fontWeight = weight)
    }
}
