package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.teldedex.app.model.ConsumerProfile

// Card content of the profile screen: the guest login form, or the signed-in account summary.
@Composable
internal fun ColumnScope.ProfileCardContent(
    consumerProfile: ConsumerProfile,
    onOpenConsumerLogin: () -> Unit,
    onEmailLogin: () -> Unit,
    onEditConsumerProfile: () -> Unit,
    showQrCode: MutableState<Boolean>,
    onOpenReferralBalance: () -> Unit,
    onOpenReferralUsers: () -> Unit,
) {
    if (!consumerProfile.isLoggedIn) {
        GuestAccountForm(
            onOpenLogin = onOpenConsumerLogin,
            onEmailLogin = onEmailLogin,
        )
    } else {
        Column(
            modifier = Modifier
                .padding(top = (16).dp),
            verticalArrangement = Arrangement.spacedBy((12).dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = (18).dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AccountAvatarWithShield(
                    profile = consumerProfile,
                )
                Spacer(modifier = Modifier.width((16).dp))
                Column(
                    modifier = Modifier
                        .weight(1f),
                    verticalArrangement = Arrangement.spacedBy((6).dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = consumerProfile.name.ifBlank { "Akun HoreHero" },
                        color = Color(0xFF10162A),
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    ProfileContactRow(
                        icon = Icons.Default.Email,
                        value = consumerProfile.email,
                    )
                    // The phone row appears only when a number is set. The email row above is
                    // always shown, even if empty.
                    if (consumerProfile.phone.isNotBlank()) {
                        ProfileContactRow(
                            icon = Icons.Default.PhoneAndroid,
                            value = consumerProfile.phone,
                        )
                    }
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = (18).dp),
                horizontalArrangement = Arrangement.spacedBy((6).dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ProfileCompletionBadge(
                    complete = consumerProfile.isComplete,
                    onEditConsumerProfile = onEditConsumerProfile,
                )
                QrCodeBadge(
                    onClick = remember { { showQrCode.value = true } },
                )
            }
            // Unlike the rows above, this column has no 18dp horizontal padding, so the referral
            // badges span the full card width.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy((8).dp),
            ) {
                ReferralCodeBadge(
                    referralCode = consumerProfile.referralCode,
                    modifier = Modifier.fillMaxWidth(),
                )
                AccountBalanceBadge(
                    onClick = onOpenReferralBalance,
                    modifier = Modifier.fillMaxWidth(),
                )
                ReferralUsersBadge(
                    onClick = onOpenReferralUsers,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
