package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs one deletion step on IO with the busy flag set; its message or error lands in deletionStatus. */
private fun CoroutineScope.deletionStep(
    deletionBusy: MutableState<Boolean>,
    deletionStatus: MutableState<String>,
    step: () -> String,
    onDone: (String) -> Unit
) {
    deletionBusy.value = true
    launch {
        runCatching { withContext(Dispatchers.IO) { step() } }
            .onSuccess { deletionStatus.value = it; onDone(it) }
            .onFailure { deletionStatus.value = friendlyNetworkMessage(it, "Penghapusan akun gagal.") }
        deletionBusy.value = false
    }
}

/** Asks the backend to send the account-deletion OTP, then opens the OTP entry with a blank code. */
fun requestDeletionOtp(
    scope: CoroutineScope,
    deletionBusy: MutableState<Boolean>,
    deletionStatus: MutableState<String>,
    consumerProfile: ConsumerProfile,
    deletionOtp: MutableState<String>,
    showDeletionOtp: MutableState<Boolean>
) = scope.deletionStep(deletionBusy, deletionStatus, { BackendApi.sendAccountDeletionOtp(consumerProfile.backendToken) }) {
    deletionOtp.value = ""
    showDeletionOtp.value = true
}

/** Verifies the deletion OTP, then deletes the account; onDeleted gets the backend's message. */
fun deleteAccountWithOtp(
    scope: CoroutineScope,
    deletionBusy: MutableState<Boolean>,
    deletionStatus: MutableState<String>,
    consumerProfile: ConsumerProfile,
    otp: String,
    onDeleted: (String) -> Unit
) = scope.deletionStep(deletionBusy, deletionStatus, {
    BackendApi.verifyAccountDeletionOtp(consumerProfile.backendToken, otp)
    BackendApi.deleteMyAccount(consumerProfile.backendToken)
}, onDeleted)
