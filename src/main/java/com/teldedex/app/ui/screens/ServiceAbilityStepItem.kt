package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.teldedex.app.model.PartnerSkillDetail
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.ui.components.SectionTitle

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

/** The service ability step: price range, experience and description per skill, the radius and the agreement. */
@Composable
internal fun ServiceAbilityStep(form: ProviderProfileForm, onFormChange: (ProviderProfileForm) -> Unit) =
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        form.categoryDetails.forEach { skill ->
            val detail = form.skillDetails[skill] ?: PartnerSkillDetail()
            val update = { next: PartnerSkillDetail -> onFormChange(form.copy(skillDetails = form.skillDetails + (skill to next))) }
            SectionTitle(skill)
            Field("Harga mulai (Rp)", detail.priceMin.takeIf { it > 0 }?.toString().orEmpty(), keyboardType = KeyboardType.Number) {
                update(detail.copy(priceMin = it.filter(Char::isDigit).toLongOrNull() ?: 0L))
            }
            Field("Harga maksimal (Rp)", detail.priceMax.takeIf { it > 0 }?.toString().orEmpty(), keyboardType = KeyboardType.Number) {
                update(detail.copy(priceMax = it.filter(Char::isDigit).toLongOrNull() ?: 0L))
            }
            Field("Pengalaman kerja", detail.previousWork) { update(detail.copy(previousWork = it)) }
            Field("Deskripsi keahlian", detail.selfDescription, minLines = 2) { update(detail.copy(selfDescription = it)) }
        }
        Field("Radius layanan", form.serviceRadius) { onFormChange(form.copy(serviceRadius = it)) }
        CheckRow("Saya menyetujui syarat dan ketentuan penyedia HoreHero.", form.acceptedProviderAgreement) {
            onFormChange(form.copy(acceptedProviderAgreement = it))
        }
    }
