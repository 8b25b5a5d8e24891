/*
 * Sends one provider's active flag to the backend, using the form's id and the token taken from
 * shared consumer-profile state when invoked.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderProfileForm

internal class UpdateProviderActiveAction(
    private val updatedForm: ProviderProfileForm,
    private val isActive: Boolean,
    private val consumerProfile: MutableState<ConsumerProfile>
) {
    /**
     * The token is read from consumerProfile at call time, not construction, and any exception
     * from the backend call reaches the caller uncaught.
     */
    suspend operator fun invoke() {
        BackendApi.updateProviderActive(
            providerId = updatedForm.id,
            isActive = isActive,
            token = consumerProfile.value.backendToken
        )
    }
}
