/*
 * Builds the account screen as a lazy list: a header with the location, the profile card drawn by
 * ProfileCardContent, and, once logged in, the partner section, the provider order and withdrawal
 * rows, logout and account deletion. Screen-local state holds the QR dialog flag and the deletion
 * flow's busy flag, status text, typed OTP and dialog flag. Tapping the deletion row calls
 * requestDeletionOtp with those holders, and the OTP dialog then hands the six typed digits to
 * deleteAccountWithOtp, whose callback closes the dialog, logs out and shows its message. A change
 * of backendToken triggers onRefresh.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderBalance
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.ui.deleteAccountWithOtp
import com.teldedex.app.ui.requestDeletionOtp
import com.teldedex.app.ui.theme.MutedText
import com.teldedex.app.ui.theme.SoftBackground
import kotlinx.coroutines.CoroutineScope

/**
 * The account screen: the account card (or the guest login), the partner part, and logout and
 * account deletion. Opening it (or signing in) reloads the profile through onRefresh.
 */
@Composable
fun ProfileScreen(
    padding: PaddingValues,
    consumerProfile: ConsumerProfile,
    partnerRoles: List<Boolean>,
    providerPersonalForm: ProviderProfileForm,
    providerProfileSaveMessage: String,
    locationLabel: String,
    onOpenConsumerLogin: () -> Unit,
    onEmailLogin: () -> Unit,
    onEditConsumerProfile: () -> Unit,
    onOpenReferralBalance: () -> Unit,
    onOpenReferralUsers: () -> Unit,
    onOpenProviderTerms: () -> Unit,
    onOpenSponsorTerms: () -> Unit,
    onOpenProviderDashboard: () -> Unit,
    onEditProviderProfile: (ProviderProfileForm) -> Unit,
    onMessage: (String) -> Unit,
    onCopyText: (String, String) -> Unit,
    onShareText: (String) -> Unit,
    providerBalance: ProviderBalance,
    providerBalanceMessage: String,
    onRefresh: () -> Unit,
    onOpenProviderOrders: () -> Unit,
    onOpenFinance: () -> Unit,
    onWithdrawBalance: () -> Unit,
    onLogout: () -> Unit,
    referralMessage: String,
) {
    // One scope survives recompositions, so deletion requests started from it outlive single taps;
    // it is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val showQrCode = remember { mutableStateOf(false) }
    // The four deletion holders are shared by the row, the OTP dialog and the two deletion
    // helpers, which receive the holders themselves rather than their current values.
    val deletionBusy = remember { mutableStateOf(false) }
    val deletionStatus = remember { mutableStateOf("") }
    val deletionOtp = remember { mutableStateOf("") }
    val showDeletionOtp = remember { mutableStateOf(false) }
    // Keyed on the token, this runs once on first composition and again whenever the token
    // changes, such as after sign-in, so the profile is reloaded for the new session.
    LaunchedEffect(consumerProfile.backendToken) { onRefresh() }

    LazyColumn(
        Modifier.fillMaxSize().background(SoftBackground).padding(padding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text("Profil Saya", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            if (locationLabel.isNotBlank()) Text(locationLabel, color = MutedText)
        }
        item {
            // invoke is an extension on LazyItemScope, so it needs both the item scope this lambda
            // provides and the card object as a receiver; with supplies the second.
            with(ProfileScreenCardItem(consumerProfile, onOpenConsumerLogin, onEmailLogin, onEditConsumerProfile, showQrCode, onOpenReferralBalance, onOpenReferralUsers)) { invoke() }
        }
        if (referralMessage.isNotBlank()) item { Text(referralMessage, color = MutedText) }
        // Guests see only the header and the card, because everything below needs a login.
        if (consumerProfile.isLoggedIn) {
            item {
                ProfilePartnerSection(
                    PaddingValues(0.dp), consumerProfile, partnerRoles, providerPersonalForm, providerProfileSaveMessage, providerBalance,
                    onOpenProviderTerms, onOpenSponsorTerms, onOpenProviderDashboard, onOpenFinance,
                    onEditProviderProfile, onMessage, onCopyText, onShareText
                )
            }
            // getOrElse keeps a short roles list from failing, since a missing provider flag
            // counts as false.
            if (partnerRoles.getOrElse(0) { false }) item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ProfileMenuRow("Pesanan Masuk", "Pesanan dari pelanggan", Icons.Default.Assignment, onOpenProviderOrders)
                    ProfileMenuRow("Tarik Saldo", providerBalanceMessage, Icons.Default.Payments, onWithdrawBalance)
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ProfileMenuRow("Keluar", consumerProfile.displayContact, Icons.AutoMirrored.Filled.Logout, onLogout)
                    ProfileMenuRow(
                        "Hapus Akun", if (deletionBusy.value) "Memproses..." else "Kode OTP dikirim untuk konfirmasi", Icons.Default.DeleteForever,
                        remember(consumerProfile) { ProfileScreenDeletionOtpAction(scope, deletionBusy, deletionStatus, consumerProfile, deletionOtp, showDeletionOtp) },
                        enabled = !deletionBusy.value, danger = true
                    )
                    if (deletionStatus.value.isNotBlank()) Text(deletionStatus.value, color = MutedText)
                }
            }
        }
    }

    // showQrCode is also handed to the card item; here it is only cleared, by dismissing the
    // dialog or by the close button.
    if (showQrCode.value) AlertDialog(
        onDismissRequest = { showQrCode.value = false },
        confirmButton = { TextButton({ showQrCode.value = false }) { Text("Tutup") } },
        title = { Text("QR Kode Referral") },
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // A blank code skips the QR image and leaves only an empty text line, so the
                // writer never gets empty input.
                if (consumerProfile.referralCode.isNotBlank()) QrCode(consumerProfile.referralCode, Modifier.size(200.dp))
                Text(consumerProfile.referralCode, fontWeight = FontWeight.Bold)
            }
        }
    )
    // The confirm button is enabled only with exactly six digits and no request running.
    // Dismissing just hides the dialog and keeps the typed code and the status.
    if (showDeletionOtp.value) AlertDialog(
        onDismissRequest = { showDeletionOtp.value = false },
        confirmButton = {
            TextButton(
                onClick = {
                    deleteAccountWithOtp(scope, deletionBusy, deletionStatus, consumerProfile, deletionOtp.value) { message ->
                        showDeletionOtp.value = false
                        // Order in this callback: hide the dialog first, then log out, then show
                        // the message returned by the helper.
                        onLogout()
                        onMessage(message)
                    }
                },
                enabled = deletionOtp.value.length == 6 && !deletionBusy.value
            ) { Text("Hapus Akun Permanen", color = MaterialTheme.colorScheme.error) }
        },
        dismissButton = { TextButton({ showDeletionOtp.value = false }) { Text("Batal") } },
        title = { Text("Hapus akun?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Whatever the helpers write to deletionStatus appears here as well as under the
                // row.
                Text(deletionStatus.value)
                // Input is cut to digits and at most six, so pasting 12a34567 keeps 123456.
                OutlinedTextField(
                    deletionOtp.value, { deletionOtp.value = it.filter(Char::isDigit).take(6) },
                    label = { Text("Kode OTP") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                )
            }
        }
    )
}

/** The text as a QR code, drawn module by module. */
@Composable
private fun QrCode(text: String, modifier: Modifier) {
    // Asking for a 0 by 0 size lets the writer return its smallest matrix, with one bit per module
    // plus its quiet margin. remember(text) re-encodes only when the text changes.
    val matrix = remember(text) { QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0) }
    Canvas(modifier.background(Color.White).semantics { contentDescription = "QR $text" }) {
        // Cells are square and sized from the shorter side, so a 29-wide matrix on a 580 px square
        // canvas gives 20 px cells.
        val cell = size.minDimension / matrix.width
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            // Only set modules are drawn, and the white background forms the light ones.
            if (matrix[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
        }
    }
}

/**
 * One lazy-list item: the consumer profile card. Callbacks and showQrCode pass unchanged to
 * ProfileCardContent.
 */
private class ProfileScreenCardItem(
  private val consumerProfile: ConsumerProfile,
  private val onOpenConsumerLogin: () -> Unit,
  private val onEmailLogin: () -> Unit,
  private val onEditConsumerProfile: () -> Unit,
  private val showQrCode: MutableState<Boolean>,
  private val onOpenReferralBalance: () -> Unit,
  private val onOpenReferralUsers: () -> Unit,
) {
  @Composable
  operator fun LazyItemScope.invoke() {
    // Flat white card; depth comes from the tinted shadow instead of card elevation
    Card(
      modifier = Modifier
        .fillMaxWidth()
        .shadow(
          14.dp,
          RoundedCornerShape(20.dp),
          ambientColor = Color(0x2200933D),
          spotColor = Color(0x2200933D),
        ),
      shape = RoundedCornerShape(20.dp),
      colors = CardDefaults.cardColors(containerColor = Color.White),
      elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
      ProfileCardContent(consumerProfile, onOpenConsumerLogin, onEmailLogin, onEditConsumerProfile, showQrCode, onOpenReferralBalance, onOpenReferralUsers)
    }
  }
}

/**
 * Wraps the deletion row's click handler as an object of function type, so it can be passed
 * straight as onClick. Every tap forwards the captured holders and profile to requestDeletionOtp.
 */
private class ProfileScreenDeletionOtpAction(
  private val scope: CoroutineScope,
  private val deletionBusy: MutableState<Boolean>,
  private val deletionStatus: MutableState<String>,
  private val consumerProfile: ConsumerProfile,
  private val deletionOtp: MutableState<String>,
  private val showDeletionOtp: MutableState<Boolean>,
) : () -> Unit {
  override operator fun invoke() {
    requestDeletionOtp(scope, deletionBusy, deletionStatus, consumerProfile, deletionOtp, showDeletionOtp)
  }
}
