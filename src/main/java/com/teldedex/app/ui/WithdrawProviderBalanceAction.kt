package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderBalance
import kotlinx.coroutines.CoroutineScope

private class WithdrawProviderBalanceAction(
    private val scope: CoroutineScope,
    private val consumerProfile: MutableState<ConsumerProfile>,
    private val providerBalance: MutableState<ProviderBalance>,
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
