package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.PaymentInvoice
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderProfileForm

internal class RegisterProviderLambda(
    private val form: ProviderProfileForm,
    private val consumerProfile: MutableState<ConsumerProfile>
) {
    suspend operator fun invoke(): Triple<ConsumerProfile, ProviderProfileForm, PaymentInvoice> {
        // The order matters. The profile is saved before the payment is created, and the account
        // and profile are read after both writes. Any exception stops the later steps.
        BackendApi.saveProviderPersonalProfile(form, consumerProfile.value.backendToken)
        val payment = BackendApi.createProviderRegistrationPayment(form, consumerProfile.value.backendToken)
        return Triple(BackendApi.fetchMe(consumerProfile.value.backendToken), BackendApi.fetchProviderPersonalProfile(consumerProfile.value.backendToken), payment)
    }
}
