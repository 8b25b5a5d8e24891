package com.teldedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.teldedex.app.model.ProviderProfileForm

/** List item content for the service ability step of the provider editor. */
internal class ServiceAbilityStepItem(private val formState: MutableState<ProviderProfileForm>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val form = formState.value
        // A stable callback that replaces the whole form. Reading form above makes this item
        // recompose on every change.
        val onFormChange = remember(formState) { { next: ProviderProfileForm -> formState.value = next } }
        ServiceAbilityStep(form = form, onFormChange = onFormChange)
    }
}
