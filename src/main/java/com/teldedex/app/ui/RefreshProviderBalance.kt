/*
 * Fetches the provider balance with the current token on Dispatchers.IO and sets providerBalance.
 * On failure it writes the exception's message into providerBalanceMessage, or a fixed text when
 * the message is null.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderBalance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun refreshProviderBalance(profile: ConsumerProfile): ProviderBalance {
    return BackendApi.fetchProviderBalance(profile.backendToken)
}

/**
 * Reloads the account's balance; a failure leaves the balance and tells why in
 * providerBalanceMessage.
 */
fun refreshProviderBalance(
    scope: CoroutineScope,
    consumerProfile: MutableState<ConsumerProfile>,
    providerBalance: MutableState<ProviderBalance?>,
    providerBalanceMessage: MutableState<String>
) {
    // With a blank token nothing is requested and neither state changes.
    if (consumerProfile.value.backendToken.isBlank()) return
    scope.launch {
        // consumerProfile.value is read inside the coroutine, not at the check above, and a
        // success does not clear an earlier providerBalanceMessage.
        runCatching { withContext(Dispatchers.IO) { refreshProviderBalance(consumerProfile.value) } }
            .onSuccess { providerBalance.value = it }
            .onFailure { providerBalanceMessage.value = it.message ?: "Saldo gagal dimuat." }
    }
}
