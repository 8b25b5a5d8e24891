package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderBalance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class WithdrawProviderBalanceAction(
    private val scope: CoroutineScope,
    private val consumerProfile: MutableState<ConsumerProfile>,
    private val providerBalance: MutableState<ProviderBalance?>,
    private val providerBalanceMessage: MutableState<String>
) : () -> Unit {
    /**
     * Adapts withdrawProviderBalance to a no-argument callback, using the scope and state captured
     * at construction.
     */
    override fun invoke() {
        withdrawProviderBalance(scope, consumerProfile, providerBalance, providerBalanceMessage)
    }
}

/**
 * Withdraws the whole available provider balance, then reloads the balance. The backend's answer,
 * or why it refused, lands in providerBalanceMessage.
 */
fun withdrawProviderBalance(
    scope: CoroutineScope,
    consumerProfile: MutableState<ConsumerProfile>,
    providerBalance: MutableState<ProviderBalance?>,
    providerBalanceMessage: MutableState<String>
) {
    val amount = providerBalance.value?.availableBalance ?: 0L
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) { BackendApi.withdrawProviderBalance(consumerProfile.value.backendToken, amount) }
        }.onSuccess {
            providerBalanceMessage.value = it
            refreshProviderBalance(scope, consumerProfile, providerBalance, providerBalanceMessage)
        }.onFailure { providerBalanceMessage.value = it.message ?: "Tarik dana gagal." }
    }
}
