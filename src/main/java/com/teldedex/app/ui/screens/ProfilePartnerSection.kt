/*
 * Groups the partner part of the profile under a section title. It shows the role rows from
 * ProfilePartnerRoles and then, only when the provider role at index 0 is held, the provider
 * balance and provider data rows. It turns the role index from ProfilePartnerRoles into screen
 * actions and shows any save message from editing the provider data.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderBalance
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.model.toRupiahText
import com.teldedex.app.ui.components.SectionTitle
import com.teldedex.app.ui.theme.MutedText

/** The partner part of the profile: the roles, and for a provider the balance and the provider data. */
@Composable
fun ProfilePartnerSection(
    padding: PaddingValues,
    consumerProfile: ConsumerProfile,
    partnerRoles: List<Boolean>,
    providerPersonalForm: ProviderProfileForm,
    providerProfileSaveMessage: String,
    providerBalance: ProviderBalance,
    onOpenProviderTerms: () -> Unit,
    onOpenSponsorTerms: () -> Unit,
    onOpenProviderDashboard: () -> Unit,
    onOpenFinance: () -> Unit,
    onEditProviderProfile: (ProviderProfileForm) -> Unit,
    onMessage: (String) -> Unit,
    onCopyText: (String, String) -> Unit,
    onShareText: (String) -> Unit,
) {
    Column(Modifier.padding(padding), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("Mitra HoreHero")
        // Padding is zero because this Column already applies it. Role 0 opens the provider
        // dashboard, and any other index, here only the sponsor, just reports the sponsor status
        // as a message.
        ProfilePartnerRoles(
            PaddingValues(0.dp), partnerRoles, consumerProfile.referralCode, onOpenProviderTerms, onOpenSponsorTerms, onMessage,
            onOpenRole = { role -> if (role == 0) onOpenProviderDashboard() else onMessage("Status sponsor: ${consumerProfile.sponsorRoleStatus}") },
            onCopyText, onShareText
        )
        if (partnerRoles.getOrElse(0) { false }) {
            ProfileMenuRow("Saldo Penyedia", providerBalance.availableBalance.toRupiahText(), Icons.Default.AccountBalanceWallet, onOpenFinance)
            // The form's verification status wins, and when it is blank the status stored on the
            // consumer profile is shown instead.
            ProfileMenuRow(
                "Data Penyedia", "Status: ${providerPersonalForm.verificationStatus.ifBlank { consumerProfile.providerRoleStatus }}",
                Icons.Default.Badge, { onEditProviderProfile(providerPersonalForm) }
            )
        }
        // The save message shows whether or not the provider role is held.
        if (providerProfileSaveMessage.isNotBlank()) Text(providerProfileSaveMessage, color = MutedText)
    }
}
