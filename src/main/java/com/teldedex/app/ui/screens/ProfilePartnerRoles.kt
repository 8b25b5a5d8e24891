/*
 * Lists the two partner roles as menu rows, with the provider at index 0 and the sponsor at index
 * 1 of partnerRoles. A role the account holds opens through onOpenRole(index), and a missing one
 * opens its own terms callback. Holding the sponsor role adds rows to copy and share the referral
 * code.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The partner roles of the account (partnerRoles: provider, sponsor). A role the account holds
 * opens through onOpenRole(index); one it lacks opens its terms. A sponsor can copy and share the
 * own code.
 */
@Composable
fun ProfilePartnerRoles(
    padding: PaddingValues,
    partnerRoles: List<Boolean>,
    referralCode: String,
    onOpenProviderTerms: () -> Unit,
    onOpenSponsorTerms: () -> Unit,
    onMessage: (String) -> Unit,
    onOpenRole: (Int) -> Unit,
    onCopyText: (String, String) -> Unit,
    onShareText: (String) -> Unit,
) {
    Column(Modifier.padding(padding), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // getOrElse treats a missing index as not held, so an empty partnerRoles list shows two
        // sign-up rows.
        listOf("Penyedia Jasa" to Icons.Default.Storefront, "Sponsor" to Icons.Default.Handshake).forEachIndexed { index, (role, icon) ->
            if (partnerRoles.getOrElse(index) { false }) {
                ProfileMenuRow(role, "Terdaftar", icon, { onOpenRole(index) })
            } else {
                // The terms callback is chosen by index: 0 gets the provider terms and any other
                // index gets the sponsor terms.
                ProfileMenuRow("Daftar $role", "Baca syarat dan ketentuan", icon, if (index == 0) onOpenProviderTerms else onOpenSponsorTerms)
            }
        }
        if (partnerRoles.getOrElse(1) { false }) {
            ProfileMenuRow("Kode Sponsor", referralCode, Icons.Default.ContentCopy, { onCopyText("Kode sponsor", referralCode) })
            ProfileMenuRow("Bagikan Kode Sponsor", "Ajak calon penyedia mendaftar", Icons.Default.Share, {
                // With a blank code a message is shown, instead of sharing a sentence with an
                // empty code in it.
                if (referralCode.isBlank()) onMessage("Kode sponsor belum tersedia.")
                else onShareText("Daftar jadi penyedia jasa di HoreHero dengan kode sponsor $referralCode.")
            })
        }
    }
}
