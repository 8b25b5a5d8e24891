/*
 * Renders two balance summary cards, one for referral earnings and one for provider earnings. Each
 * card has an icon-and-title header followed by rows of two labeled rupiah amounts, with dividers
 * between the rows. Both read a MutableState of ReferralBalanceDetail supplied by the caller, so
 * writing a new value to it recomposes the figures. Amounts are turned into text with toRupiahText
 * before reaching FinanceSummaryCell, which only lays out a label over a value. The provider card
 * also takes a Boolean MutableState that its last row flips, so whoever owns that flag can show or
 * hide a bank-account form. Both card bodies are ColumnScope extensions, so they can only be
 * called from inside a Column.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.teldedex.app.model.ReferralBalanceDetail
import com.teldedex.app.model.toRupiahText
import com.teldedex.app.ui.theme.darkText
import com.teldedex.app.ui.theme.localGreen
import com.teldedex.app.ui.theme.mutedText

@Composable
fun ColumnScope.ReferralBalanceCardContent(
    detailState: MutableState<ReferralBalanceDetail>
) {
    // Delegating to detailState reads its value during composition, which subscribes this
    // composable, so replacing detailState.value redraws every figure below.
    val detail by detailState
    // The 18dp inner padding and 14dp gap between the header, rows and dividers match the provider
    // card, so the two cards line up when stacked.
    Column(
        Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A 42dp circle around a 24dp icon leaves (42 - 24) / 2 = 9dp of tinted margin on each
            // side.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFE5F6EB)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.AccountBalanceWallet,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = localGreen
                )
            }
            Text(
                "Ringkasan Saldo Referral",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Black,
                color = darkText
            )
        }
        // Each cell gets weight 1f, so the two cells split the row width evenly; for example, a
        // 300dp row gives each cell 150dp, whatever the length of the amounts.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Only the available referral balance is highlighted, so it is the one figure drawn in
            // green.
            FinanceSummaryCell("Saldo Referral", toRupiahText(detail.balance.referralAvailableBalance), true, Modifier.weight(1f))
            FinanceSummaryCell("Total Pendapatan", toRupiahText(detail.totalIncome), false, Modifier.weight(1f))
        }
        HorizontalDivider(color = Color(0xFFE4E7E5))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            FinanceSummaryCell("Total Penarikan", toRupiahText(detail.totalWithdrawal), false, Modifier.weight(1f))
            FinanceSummaryCell("Saldo Ditahan", toRupiahText(detail.balance.referralHeldBalance), false, Modifier.weight(1f))
        }
        HorizontalDivider(color = Color(0xFFE4E7E5))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // This row always shows the consumer referral commission, and the sponsor figure only
            // when the detail marks the user as an active sponsor.
            FinanceSummaryCell("Referral Pengguna", toRupiahText(detail.balance.consumerReferralCommission), false, Modifier.weight(1f))
            if (detail.isActiveSponsor) {
                FinanceSummaryCell("Pendapatan Sponsor", toRupiahText(detail.balance.sponsorCommission), false, Modifier.weight(1f))
            } else {
                // The weighted spacer takes the missing cell's half of the row; without it, the
                // single weighted cell would stretch across the full width and no longer align
                // with the cells above.
                Spacer(
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * Holds the card's two states by reference, so the detail it shows and the form flag it flips are
 * the same objects the caller keeps.
 */
internal class ProviderBalanceCardContent(
    private val detail: MutableState<ReferralBalanceDetail>,
    private val showBankForm: MutableState<Boolean>,
) {
    /**
     * As a member extension on ColumnScope, this must be called inside a Column and within a scope
     * that has this class as a receiver, for example with(card) { Content() }.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFE5F6EB)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.BarChart,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = localGreen,
                    )
                }
                Text(
                    text = "Ringkasan Saldo",
                    color = darkText,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Third argument marks the highlighted cell
                FinanceSummaryCell(
                    "Saldo Penyedia",
                    detail.value.balance.availableBalance.toRupiahText(),
                    true,
                    Modifier.weight(1f),
                )
                // Provider income comes from balance.serviceIncome, whereas the referral card
                // takes its income from detail.totalIncome.
                FinanceSummaryCell(
                    "Total Pendapatan",
                    detail.value.balance.serviceIncome.toRupiahText(),
                    false,
                    Modifier.weight(1f),
                )
            }
            HorizontalDivider(color = Color(0xFFE4E7E5))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Withdrawals here use providerTotalWithdrawal, kept apart from the referral
                // card's totalWithdrawal so the two cards never mix their totals.
                FinanceSummaryCell(
                    "Total Penarikan",
                    detail.value.providerTotalWithdrawal.toRupiahText(),
                    false,
                    Modifier.weight(1f),
                )
                FinanceSummaryCell(
                    "Saldo Ditahan",
                    detail.value.balance.heldBalance.toRupiahText(),
                    false,
                    Modifier.weight(1f),
                )
            }
            HorizontalDivider(color = Color(0xFFE4E7E5))
            // The clickable is applied before the padding, so the 4dp vertical padding is part of
            // the touch target; each tap flips the shared flag between true and false.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showBankForm.value = !showBankForm.value }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The label follows the current flag, and its weight pushes the chevron to the
                // right edge of the row.
                Text(
                    text = if (showBankForm.value) "Sembunyikan Form Rekening" else "Tampilkan Form Rekening",
                    modifier = Modifier.weight(1f),
                    color = localGreen,
                    fontWeight = FontWeight.Bold,
                )
                Icon(
                    imageVector = Icons.Default.ChevronRight,
                    contentDescription = null,
                    tint = localGreen,
                )
            }
        }
    }
}

/** One figure of a balance card: its label over its amount; the highlighted one is green. */
@Composable
internal fun FinanceSummaryCell(label: String, value: String, highlighted: Boolean, modifier: Modifier) {
    // The caller's modifier carries the row weight, so this column sizes itself as its Row allots
    // and keeps a 4dp gap between label and amount.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = mutedText, style = MaterialTheme.typography.bodySmall)
        Text(value, color = if (highlighted) localGreen else darkText, fontWeight = FontWeight.Bold)
    }
}
