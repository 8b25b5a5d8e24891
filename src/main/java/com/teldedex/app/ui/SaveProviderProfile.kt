/*
 * Saves a provider profile and settles its registration payment. All backend calls run on the IO
 * dispatcher and return the same triple of account, provider form and invoice. An account with a
 * blank provider role status goes through RegisterProviderAction. Any other account refetches
 * itself and its existing invoice. On success the account is stored and published, the provider
 * form and provider profile list are refreshed, and a message is chosen by payment status. An
 * unpaid invoice URL is opened before the screen moves to Profile.
 */
package com.teldedex.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.ConsumerProfileStorage
import com.teldedex.app.data.PaymentInvoice
import com.teldedex.app.data.ProviderProfileStorage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.PaymentMethod
import com.teldedex.app.model.ProviderProfileForm

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The account as the backend returned it, its blanks taken from [fallback] (BackendApi's rule for a saved profile). */
internal fun ConsumerProfile.withConsumerFallback(fallback: ConsumerProfile) = BackendApi.withProfileFallback(this, fallback)

internal suspend fun CoroutineScope.saveProviderProfile(
    form: ProviderProfileForm,
    consumerProfile: MutableState<ConsumerProfile>,
    storage: ConsumerProfileStorage,
    context: Context,
    providerPersonalForm: MutableState<ProviderProfileForm>,
    scope: CoroutineScope,
    providerForms: MutableState<List<ProviderProfileForm>>,
    providerProfileStorage: ProviderProfileStorage,
    providerProfileSaveMessage: MutableState<String>,
    locationMessage: MutableState<String>,
    screen: MutableState<AppScreen>,
    isProviderProfileSaving: MutableState<Boolean>
) {
    runCatching {
        withContext(Dispatchers.IO) {
            val freshProviderForm = BackendApi.saveProviderProfile(form, consumerProfile.value.backendToken)
            // An account without the provider role asks for it here and gets a new registration
            // invoice; a registered one looks its invoice up below.
            if (consumerProfile.value.providerRoleStatus.isBlank()) return@withContext RegisterProviderAction(form, consumerProfile)()
            val freshProfile = BackendApi.fetchMe(consumerProfile.value.backendToken)
            // The invoice is looked up by the freshly fetched email, not the cached one.
            val payment: PaymentInvoice = BackendApi.fetchPaymentInvoice(freshProfile.email, consumerProfile.value.backendToken)
            Triple(freshProfile, freshProviderForm, payment)
        }
    }.onSuccess { (freshProfile, freshProviderForm, payment) ->
        val displayProfile = freshProfile.withConsumerFallback(consumerProfile.value)
        storage.save(displayProfile)
        consumerProfile.value = displayProfile
        providerPersonalForm.value = freshProviderForm.withConsumerFallback(displayProfile)
        refreshMyProviderProfiles(scope, consumerProfile, providerForms, providerProfileStorage, displayProfile)
        // The status check ignores case. For example, PROMO_PROVIDER with status "PAID" gives the
        // promo message. Another method with "paid" gives the payment message. Any other status,
        // such as "pending", gives the pending message.
        val successMessage =
            if (form.registrationPaymentMethod == PaymentMethod.PROMO_PROVIDER && payment.paymentStatus.equals("paid", ignoreCase = true)) {
                "Promo berhasil digunakan. Akun penyedia sudah aktif."
            } else if (payment.paymentStatus.equals("paid", ignoreCase = true)) {
                "Pembayaran berhasil. Akun penyedia sudah aktif."
            } else {
                "Pending bayar. Selesaikan pembayaran pendaftaran untuk mengaktifkan akun penyedia."
            }
        providerProfileSaveMessage.value = successMessage
        locationMessage.value = successMessage
        // Only an unpaid invoice that has a URL opens a viewer. A paid or URL-less result only
        // shows the message.
        if (payment.invoiceUrl.isNotBlank() && !payment.paymentStatus.equals("paid", ignoreCase = true)) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(payment.invoiceUrl)))
        }
        screen.value = AppScreen.Profile
    }.onFailure {
        providerProfileSaveMessage.value = it.message ?: "Profil penyedia gagal tersimpan."
        locationMessage.value = it.message ?: "Profil penyedia gagal tersimpan."
    }
    // This runs after both the success and failure handlers.
    isProviderProfileSaving.value = false
}

/**
 * Holds the form and the account state for the first-time provider registration path.
 */
private class RegisterProviderAction(
    private val form: ProviderProfileForm,
    private val consumerProfile: MutableState<ConsumerProfile>
) {
    /**
     * Saves the personal profile and then creates the registration payment, in that order. It then
     * refetches the account and the personal profile so the returned values reflect the request.
     */
    suspend operator fun invoke(): Triple<ConsumerProfile, ProviderProfileForm, PaymentInvoice> {
        BackendApi.saveProviderPersonalProfile(form, consumerProfile.value.backendToken)
        val payment = BackendApi.createProviderRegistrationPayment(form, consumerProfile.value.backendToken)
        return Triple(BackendApi.fetchMe(consumerProfile.value.backendToken), BackendApi.fetchProviderPersonalProfile(consumerProfile.value.backendToken), payment)
    }
}
