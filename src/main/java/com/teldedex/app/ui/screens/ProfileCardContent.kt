/*
 * Draws the body of the profile card inside the caller's Column, and what it shows depends only on
 * whether the profile reports a logged-in state. Guests get a short sign-in form whose two buttons
 * just call the callbacks passed in. Signed-in users get three stacked blocks: a header with the
 * avatar, name and contacts, a centred row of pill badges, and a column with the referral code and
 * two menu entries. Every action goes back to the caller as a callback, except the QR badge, which
 * writes to a boolean state the caller owns. The private helpers share one pill style and an 18.dp
 * side inset so the blocks line up.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.ui.components.Avatar
import com.teldedex.app.ui.theme.DarkText
import com.teldedex.app.ui.theme.LocalGreen
import com.teldedex.app.ui.theme.MutedText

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
    // The login flag alone picks the branch, so a signed-in profile with missing fields still gets
    // the full summary.
    if (!consumerProfile.isLoggedIn) {
        GuestAccountForm(
            onOpenLogin = onOpenConsumerLogin,
            onEmailLogin = onEmailLogin,
        )
    } else {
        Column(
            modifier = Modifier
                .padding(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The avatar is a fixed 64-unit box, so the spacer and the weighted column after
                // it get the rest of the row's width.
                AccountAvatarWithShield(
                    profile = consumerProfile,
                )
                Spacer(modifier = Modifier.width(16.dp))
                // weight(1f) makes the text column fill the width left after the avatar and
                // spacer, so a long name or email stays in that space.
                Column(
                    modifier = Modifier
                        .weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A name that is empty or only whitespace falls back to a fixed account title,
                    // so the header line is never blank.
                    Text(
                        text = consumerProfile.name.ifBlank { "Akun HoreHero" },
                        color = Color(0xFF10162A),
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // The email row is drawn even when the email is blank, while the phone row
                    // below is skipped in that case.
                    ProfileContactRow(
                        icon = Icons.Default.Email,
                        value = consumerProfile.email,
                    )
                    if (consumerProfile.phone.isNotBlank()) {
                        ProfileContactRow(
                            icon = Icons.Default.PhoneAndroid,
                            value = consumerProfile.phone,
                        )
                    }
                }
            }
            // Both badges stay centred as a pair with 6.dp between them, whatever their text
            // widths.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the badge's label and icon depend on completeness, and both states open the
                // same edit callback.
                ProfileCompletionBadge(
                    complete = consumerProfile.isComplete,
                    onEditConsumerProfile = onEditConsumerProfile,
                )
                // The lambda is remembered once and only sets the caller's flag to true; nothing
                // in this file sets it back to false.
                QrCodeBadge(
                    onClick = remember { { showQrCode.value = true } },
                )
            }
            // This column adds no side padding of its own, so each child below applies its own
            // 18.dp inset to line up with the rows above.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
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

/**
 * Both buttons fill the width, and each one only calls its callback, so all sign-in logic stays
 * with the caller.
 */
@Composable
private fun GuestAccountForm(onOpenLogin: () -> Unit, onEmailLogin: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Masuk ke HoreHero", color = DarkText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text("Masuk untuk memesan jasa, chat dengan penyedia dan melihat pesanan.", color = MutedText)
        Button(onOpenLogin, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = LocalGreen)) {
            Icon(Icons.Default.PhoneAndroid, contentDescription = null)
            Text("Masuk dengan Nomor HP", Modifier.padding(start = 8.dp))
        }
        OutlinedButton(onEmailLogin, Modifier.fillMaxWidth()) {
            Icon(Icons.Default.Email, contentDescription = null)
            Text("Masuk dengan Google", Modifier.padding(start = 8.dp))
        }
    }
}

@Composable
private fun AccountAvatarWithShield(profile: ConsumerProfile) {
    Box(contentAlignment = Alignment.BottomEnd) {
        // When the name is blank, the avatar uses displayContact as its label instead, which
        // matches the header's own blank-name fallback.
        Avatar(profile.name.ifBlank { profile.displayContact }, size = 64, photoUri = profile.photoUri)
        // The Box's BottomEnd alignment puts the shield on the avatar's corner, and the clip comes
        // before the background so the white fill is rounded. The shield is shown for every
        // signed-in profile.
        Icon(Icons.Default.VerifiedUser, "Akun terverifikasi", Modifier.size(20.dp).clip(RoundedCornerShape(10.dp)).background(Color.White), tint = LocalGreen)
    }
}

/**
 * The icon and text are muted and small so contact details read as secondary to the name above.
 */
@Composable
private fun ProfileContactRow(icon: ImageVector, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(icon, contentDescription = null, Modifier.size(16.dp), tint = MutedText)
        Text(value, color = MutedText, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun ProfileCompletionBadge(complete: Boolean, onEditConsumerProfile: () -> Unit) =
    if (complete) ProfileBadge("Profil Lengkap", Icons.Default.CheckCircle, onEditConsumerProfile)
    else ProfileBadge("Lengkapi Profil", Icons.Default.Edit, onEditConsumerProfile)

@Composable
private fun QrCodeBadge(onClick: () -> Unit) = ProfileBadge("QR Referral", Icons.Default.QrCode, onClick)

/**
 * Shared pill used by the completion and QR badges, so changing it restyles both.
 */
@Composable
private fun ProfileBadge(text: String, icon: ImageVector, onClick: () -> Unit) {
    // The modifier order matters: clip before background and clickable keeps the tint and ripple
    // inside the pill shape. Padding after clickable makes the whole padded area tappable.
    // RoundedCornerShape(50) is a percentage, which gives fully rounded ends.
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(LocalGreen.copy(alpha = .12f)).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, Modifier.size(16.dp), tint = LocalGreen)
        Text(text, color = LocalGreen, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The label takes all the spare width through weight(1f), which pushes the code to the right edge.
 * An empty code leaves only the label.
 */
@Composable
private fun ReferralCodeBadge(referralCode: String, modifier: Modifier) {
    // The inset is added after the caller's fillMaxWidth, so the row still spans the card while
    // its text sits 18.dp in from each side.
    Row(modifier.padding(horizontal = 18.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Kode Referral", Modifier.weight(1f), color = MutedText)
        Text(referralCode, color = DarkText, fontWeight = FontWeight.Bold)
    }
}

/**
 * The Box only adds the side inset around the shared menu row, which gets the label, subtitle,
 * icon and tap callback.
 */
@Composable
private fun AccountBalanceBadge(onClick: () -> Unit, modifier: Modifier) = Box(modifier.padding(horizontal = 18.dp)) {
    ProfileMenuRow("Saldo Akun", "Saldo referral dan penarikan", Icons.Default.AccountBalanceWallet, onClick)
}

/**
 * The extra 18.dp at the bottom is there because this is the last item in the signed-in card,
 * giving it bottom spacing.
 */
@Composable
private fun ReferralUsersBadge(onClick: () -> Unit, modifier: Modifier) = Box(modifier.padding(start = 18.dp, end = 18.dp, bottom = 18.dp)) {
    ProfileMenuRow("Pengguna Referral", "Pengguna yang memakai kode Anda", Icons.Default.Group, onClick)
}
