/*
 * Shows the account's balance from the backend and lets the user save a withdrawal account and
 * withdraw the whole available amount. The remembered states for detail, loading, bank fields and
 * message are handed to refreshReferralBalance, which reloads on first composition and again after
 * a successful withdrawal. The card, bank form and withdraw button render only once a detail
 * exists; a provider's card gets the bank form toggle. The bank form's save action gets the same
 * states, so it can update the message, hide the form and reload.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ReferralBalanceDetail
import com.teldedex.app.model.toRupiahText
import com.teldedex.app.ui.components.SectionTitle
import com.teldedex.app.ui.components.TitledList
import com.teldedex.app.ui.theme.LocalGreen
import com.teldedex.app.ui.theme.MutedText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The account's balance: the referral view, or for a provider the provider view, whose withdrawal
 * draws on both balances. The bank form shows until an account is saved, then on the provider
 * card's toggle.
 */
@Composable
fun ReferralBalanceScreen(padding: PaddingValues, consumerProfile: ConsumerProfile, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val token = consumerProfile.backendToken
    // Any non-blank provider role status counts as a provider here.
    val isProvider = consumerProfile.providerRoleStatus.isNotBlank()
    val detail = remember { mutableStateOf<ReferralBalanceDetail?>(null) }
    val loading = remember { mutableStateOf(true) }
    val message = remember { mutableStateOf("") }
    val bankName = remember { mutableStateOf("") }
    val accountNumber = remember { mutableStateOf("") }
    val holderName = remember { mutableStateOf("") }
    val showBankForm = remember { mutableStateOf(false) }
    // A single reload lambda serves both the first effect and the refresh after a withdrawal.
    val reload = { refreshReferralBalance(scope, loading, token, detail, bankName, accountNumber, holderName, message) }
    LaunchedEffect(Unit) { reload() }
    TitledList(padding, "Saldo Akun", onBack) {
        val current = detail.value
        // With no detail and loading finished, as after a failed load, only the message item can
        // show.
        if (current == null) {
            if (loading.value) item { Text("Memuat saldo...", color = MutedText) }
        } else {
            item {
                Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    // This is keyed on the detail, so each reload gives the card a fresh state
                    // holding the new data.
                    val cardState = remember(current) { mutableStateOf(current) }
                    if (isProvider) with(ProviderBalanceCardContent(cardState, showBankForm)) { Content() } else ReferralBalanceCardContent(cardState)
                }
            }
            // The form shows while the toggle is on, or whenever the detail reports no ready bank
            // account.
            if (showBankForm.value || !current.bankReady) item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SectionTitle("Rekening Penarikan")
                    Field("Nama bank", bankName.value) { bankName.value = it }
                    Field("Nomor rekening", accountNumber.value, keyboardType = KeyboardType.Number) { accountNumber.value = it }
                    Field("Nama pemilik rekening", holderName.value) { holderName.value = it }
                    Button(
                        scope.saveWithdrawalAccountAction(token, bankName, accountNumber, holderName, message, showBankForm, detail, loading),
                        Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = LocalGreen)
                    ) { Text("Simpan Rekening") }
                }
            }
            // A provider withdraws both balances together: a referral balance of 50,000 plus a
            // provider balance of 120,000 gives 170,000. Any other account withdraws only the
            // referral balance.
            val amount = current.balance.referralAvailableBalance + if (isProvider) current.balance.availableBalance else 0L
            item {
                Button(
                    onClick = {
                        scope.launch {
                            runCatching {
                                withContext(Dispatchers.IO) {
                                    // The amount is the value computed at this composition, not
                                    // reread when the request runs.
                                    if (isProvider) BackendApi.withdrawCombinedBalance(token, amount) else BackendApi.withdrawReferralBalance(token, amount)
                                }
                            }.onSuccess { message.value = it; reload() }.onFailure { message.value = it.message ?: "Tarik dana gagal." }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = LocalGreen)
                ) { Text("Tarik Dana ${amount.toRupiahText()}") }
            }
        }
        // The message item is added after every other item, so it shows last in the list.
        if (message.value.isNotBlank()) item { Text(message.value, color = MutedText) }
    }
}
