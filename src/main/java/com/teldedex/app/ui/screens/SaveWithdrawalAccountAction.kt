/*
 * Saves the bank account typed into the withdrawal form, then reloads the referral balance so the
 * form shows what the backend holds. The returned click handler launches on the receiver scope. On
 * success it closes the form and passes that same scope to refreshReferralBalance. Both functions
 * run network calls on Dispatchers.IO and report results or errors through shared MutableState
 * values.
 */
package com.teldedex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ReferralBalanceDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each call of the returned lambda starts a new save, and the field values are read when that
 * coroutine runs, not when the lambda is built.
 */
fun CoroutineScope.saveWithdrawalAccountAction(
    token: String,
    bankName: MutableState<String>,
    accountNumber: MutableState<String>,
    holderName: MutableState<String>,
    message: MutableState<String>,
    showBankForm: MutableState<Boolean>,
    detail: MutableState<ReferralBalanceDetail?>,
    loading: MutableState<Boolean>
): () -> Unit = {
    launch {
        runCatching {
            withContext(Dispatchers.IO) {
                BackendApi.updateWithdrawalAccount(
                    token = token,
                    bankName = bankName.value,
                    accountNumber = accountNumber.value,
                    holderName = holderName.value
                )
            }
        }.onSuccess {
            // The string returned by the backend becomes the visible message.
            message.value = it
            showBankForm.value = false
            // Reload the balance using the outer screen scope, not this coroutine's scope
            refreshReferralBalance(this@saveWithdrawalAccountAction, loading, token, detail, bankName, accountNumber, holderName, message)
        }.onFailure { message.value = it.message ?: "Rekening gagal disimpan." }
    }
}

/** Loads the balance; the bank form's fields take the account it names. */
internal fun refreshReferralBalance(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    token: String,
    detail: MutableState<ReferralBalanceDetail?>,
    bankName: MutableState<String>,
    accountNumber: MutableState<String>,
    holderName: MutableState<String>,
    message: MutableState<String>
) {
    // Set before launching, so the loading state shows at once.
    loading.value = true
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { BackendApi.fetchReferralBalance(token) } }
            .onSuccess {
                detail.value = it
                // Overwrites whatever the user typed with the stored account.
                bankName.value = it.bankName
                accountNumber.value = it.bankAccountNumber
                holderName.value = it.bankAccountHolderName
            }
            .onFailure { message.value = it.message ?: "Saldo gagal dimuat." }
        // Reached after success or failure alike, because runCatching keeps the exception inside
        // the coroutine.
        loading.value = false
    }
}
