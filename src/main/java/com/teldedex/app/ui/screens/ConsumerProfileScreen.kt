/*
 * Shows and edits a consumer's profile: the screen seeds local Compose state from the given
 * profile, loads region lists through BackendApi, and passes a copy of the profile to onSave once
 * its checks pass. A changed phone number counts as verified only after a send-then-verify OTP
 * exchange. A scanned QR value goes to validateReferralCode, which checks it through
 * lookupReferrer and writes the result back through setter lambdas. Region choices cascade from
 * province down to village, and each level loads its list once the level above has an id. A picked
 * photo is stored as a square JPEG data URL.
 */
package com.teldedex.app.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Patterns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.teldedex.stubs.GmsBarcodeScanning
import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.RegionOption
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.ui.components.Avatar
import com.teldedex.app.ui.lookupReferrer
import com.teldedex.app.ui.theme.LocalGreen
import com.teldedex.app.ui.theme.MutedText
import com.teldedex.app.ui.theme.SoftBackground
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The state holders share one remember key, so a change in any keyed profile value resets all of
 * them together. referralLoading, the region lists and the error texts are remembered without the
 * key, so they survive a re-seed. Bank and region values are not part of the key, so a change only
 * to those does not reset the fields.
 */
@Composable
fun ConsumerProfileScreen(
    padding: PaddingValues,
    initialProfile: ConsumerProfile,
    locationMessage: String?,
    onBack: () -> Unit,
    onSave: (ConsumerProfile) -> Unit
) {
    val context = LocalContext.current
    // This scope is tied to the screen, so launched OTP, photo and referral jobs are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Editable fields are re-seeded whenever any of these profile values change.
    val profileStateKey = listOf(
        initialProfile.backendToken.ifBlank { "guest-profile" },
        initialProfile.name,
        initialProfile.email,
        initialProfile.phone,
        initialProfile.photoUri.orEmpty(),
        initialProfile.address,
        initialProfile.referralInputCode,
        initialProfile.referrerUserId,
        initialProfile.referrerName
    ).joinToString("|")
    // A blank backend token is replaced by a fixed word in the key, so the key string is still
    // built the same way for a guest.
    var name by remember(profileStateKey) { mutableStateOf(initialProfile.name) }
    var phone by remember(profileStateKey) { mutableStateOf(initialProfile.phone) }
    // A new number is saved only once its OTP is verified; phoneOtp is null until an OTP is sent.
    var verifiedPhone by remember(profileStateKey) { mutableStateOf(initialProfile.phone) }
    var phoneOtp by remember(profileStateKey) { mutableStateOf<String?>(null) }
    var email by remember(profileStateKey) { mutableStateOf(initialProfile.email.cleanNullableBackendValue()) }
    var referralCode by remember(profileStateKey) { mutableStateOf(initialProfile.referralInputCode.cleanNullableBackendValue()) }
    // A referrer id of "0" is shown and saved as empty, the same as a missing id.
    var referrerId by remember(profileStateKey) { mutableStateOf(initialProfile.referrerUserId.cleanNullableBackendValue().takeIf { it != "0" }.orEmpty()) }
    var referrerName by remember(profileStateKey) { mutableStateOf(initialProfile.referrerName.cleanNullableBackendValue()) }
    // This flag stays outside the profile key, so a re-seed in the middle of a lookup does not
    // reset the button's loading state.
    var referralLoading by remember { mutableStateOf(false) }
    var address by remember(profileStateKey) { mutableStateOf(initialProfile.address) }
    var photoDataUrl by remember(profileStateKey) { mutableStateOf(initialProfile.photoUri) }
    var bankName by remember(profileStateKey) { mutableStateOf(initialProfile.bankName) }
    var bankAccountNumber by remember(profileStateKey) { mutableStateOf(initialProfile.bankAccountNumber) }
    var bankAccountHolderName by remember(profileStateKey) { mutableStateOf(initialProfile.bankAccountHolderName) }
    // Each level is a RegionOption built from the stored id and name, so a saved address reappears
    // already selected. Its non-blank id also triggers the matching list load below.
    var province by remember(profileStateKey) { mutableStateOf(RegionOption(initialProfile.provinceId, initialProfile.provinceName)) }
    var city by remember(profileStateKey) { mutableStateOf(RegionOption(initialProfile.cityId, initialProfile.cityName)) }
    var district by remember(profileStateKey) { mutableStateOf(RegionOption(initialProfile.districtId, initialProfile.districtName)) }
    var village by remember(profileStateKey) { mutableStateOf(RegionOption(initialProfile.villageId, initialProfile.villageName)) }
    var provinces by remember { mutableStateOf<List<RegionOption>>(emptyList()) }
    var cities by remember { mutableStateOf<List<RegionOption>>(emptyList()) }
    var districts by remember { mutableStateOf<List<RegionOption>>(emptyList()) }
    var villages by remember { mutableStateOf<List<RegionOption>>(emptyList()) }
    var regionError by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Restricted to QR codes, so other barcode formats are not returned. The client is rebuilt
    // only when the context changes; it is null where ML Kit is not set up (no Play services).
    val referralQrScanner = remember(context) {
        // runCatching turns any failure to build the client into null. The QR button then reports
        // the scanner as unavailable instead of crashing.
        runCatching {
            GmsBarcodeScanning.getClient(
                context,
                GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .enableAutoZoom()
                    .build()
            )
        }.getOrNull()
    }
    // The picker returns a null uri when the user cancels, and nothing changes in that case.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            runCatching {
                // A persistable read grant is requested but not required. A failure here is
                // ignored because the image is decoded into a data URL right away.
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Decoding and compressing run on the IO dispatcher. The result is assigned back on
            // the composition's dispatcher, and it is null when decoding fails.
            scope.launch { photoDataUrl = withContext(Dispatchers.IO) { uri.toProfilePhotoDataUrl(context) } }
        }
    }
    // The province list loads once, when the screen enters composition. Only this load reports a
    // failure to the user.
    LaunchedEffect(Unit) {
        runCatching { withContext(Dispatchers.IO) { loadProvinces() } }
            .onSuccess { provinces = it }
            .onFailure { regionError = "Gagal memuat daftar provinsi." }
    }
    // These effects restart whenever the parent id changes, and a blank id skips the call. A
    // failed child load leaves the list as it was and shows no message.
    LaunchedEffect(province.id) {
        if (province.id.isNotBlank()) runCatching { withContext(Dispatchers.IO) { loadCities(province) } }.onSuccess { cities = it }
    }
    LaunchedEffect(city.id) {
        if (city.id.isNotBlank()) runCatching { withContext(Dispatchers.IO) { loadDistricts(city) } }.onSuccess { districts = it }
    }
    LaunchedEffect(district.id) {
        if (district.id.isNotBlank()) runCatching { withContext(Dispatchers.IO) { loadVillages(district) } }.onSuccess { villages = it }
    }

    // verticalScroll comes before the inner padding, so the 20 dp padding scrolls with the content
    // while the outer padding stays fixed.
    Column(
        Modifier.fillMaxSize().background(SoftBackground).padding(padding).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali") }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Profil Konsumen", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text("Lengkapi data agar penyedia bisa memproses pesanan.", color = MutedText)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When the name is blank, the avatar is labelled from the stored email instead.
            Avatar(if (name.isBlank()) initialProfile.email else name, size = 64, photoUri = photoDataUrl)
            Spacer(Modifier.width(12.dp))
            // ImageOnly limits the picker to images, so no video reaches toProfilePhotoDataUrl.
            Button(onClick = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = LocalGreen)) {
                Text("Pilih Foto")
            }
        }
        Field("Nama lengkap", name) { name = it }
        // Any edit to the number drops a pending OTP, so a code sent for the old number cannot
        // verify the new one.
        Field("Nomor HP", phone, keyboardType = KeyboardType.Phone) { phone = it; phoneOtp = null }
        // For example, a stored "0812" edited to "0813" shows this block until verification
        // returns a number that becomes both phone and verifiedPhone.
        if (phone.isNotBlank() && phone != verifiedPhone) {
            // The OTP field appears only after a send succeeds (phoneOtp becomes ""). Input keeps
            // digits only and stops at six, so "12a3456" becomes "123456".
            phoneOtp?.let { otp -> Field("Kode OTP", otp, keyboardType = KeyboardType.NumberPassword) { phoneOtp = it.filter(Char::isDigit).take(6) } }
            Button(
                onClick = {
                    error = null
                    val otp = phoneOtp
                    scope.launch {
                        // The OTP is captured before launch, so the request uses the value from
                        // the moment of the click. null.also sends the OTP and then yields null,
                        // which the success branch reads as "code sent". A non-null result is the
                        // verified number from the verify call.
                        runCatching {
                            withContext(Dispatchers.IO) {
                                if (otp == null) null.also { BackendApi.sendConsumerProfilePhoneOtp(initialProfile.backendToken, phone) }
                                else BackendApi.verifyConsumerProfilePhoneOtp(initialProfile.backendToken, phone, otp)
                            }
                        }.onSuccess { verified ->
                            if (verified == null) phoneOtp = "" else { phone = verified; verifiedPhone = verified; phoneOtp = null }
                        }.onFailure { error = it.message ?: "OTP nomor HP gagal." }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = phoneOtp.let { it == null || it.length == 6 },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = LocalGreen)
            ) {
                Text(if (phoneOtp == null) "Kirim OTP ke Nomor HP" else "Verifikasi Nomor HP")
            }
        }
        Field("Email", email) { email = it }
        // Choosing a region clears the levels below it.
        RegionField("Provinsi", province, provinces) { province = it; city = RegionOption("", ""); district = city; village = city }
        // A lower level is enabled only when its parent has an id. Clearing a parent to a blank id
        // therefore disables every level below it and stops their loads.
        RegionField("Kota/Kabupaten", city, cities, province.id.isNotBlank()) { city = it; district = RegionOption("", ""); village = district }
        RegionField("Kecamatan", district, districts, city.id.isNotBlank()) { district = it; village = RegionOption("", "") }
        RegionField("Kelurahan/Desa", village, villages, district.id.isNotBlank()) { village = it }
        regionError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The scan needs a backend token and no lookup in progress. When the scanner is null, the
        // error is set and the safe calls skip startScan.
        Button(
            onClick = {
                error = if (referralQrScanner == null) "Pemindai QR tidak dapat dibuka." else null
                referralQrScanner?.startScan()
                    ?.addOnSuccessListener { barcode ->
                        validateReferralCode(
                            code = barcode.rawValue.orEmpty(),
                            scope = scope,
                            initialProfile = initialProfile,
                            referralCode = { referralCode = it },
                            referrerId = { referrerId = it },
                            referrerName = { referrerName = it },
                            referralLoading = { referralLoading = it },
                            error = { error = it }
                        )
                    }
                    ?.addOnFailureListener { scanException ->
                        error = scanException.message ?: "Pemindai QR tidak dapat dibuka."
                    }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !initialProfile.backendToken.isBlank() && !referralLoading,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = LocalGreen)
        ) {
            Icon(Icons.Default.QrCodeScanner, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(if (referralLoading) "Memeriksa Referral..." else "QR Referral")
        }
        // Referrer details are shown only when both the id and the name came back usable from a
        // lookup or the seeded profile.
        if (referrerId.isNotBlank() && referrerName.isNotBlank()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("ID: $referrerId", color = LocalGreen, fontWeight = FontWeight.SemiBold)
                Text("Nama: $referrerName", color = LocalGreen, fontWeight = FontWeight.SemiBold)
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold) }
        // The profile copy is built before validation but reaches onSave only when every check
        // passes. The checks run in order and only the first failing message is shown. Email and
        // bank values are trimmed, while name, phone and address are stored as typed. Address and
        // bank values come from the seeded state, since this screen has no inputs for them.
        Button(
            onClick = {
                val savedProfile = initialProfile.copy(
                    referralInputCode = referralCode.trim(),
                    referrerUserId = referrerId,
                    referrerName = referrerName,
                    email = email.trim(),
                    photoUri = photoDataUrl,
                    name = name,
                    phone = phone,
                    address = address,
                    provinceId = province.id,
                    provinceName = province.name,
                    cityId = city.id,
                    cityName = city.name,
                    districtId = district.id,
                    districtName = district.name,
                    villageId = village.id,
                    villageName = village.name,
                    bankName = bankName.trim(),
                    bankAccountNumber = bankAccountNumber.trim(),
                    bankAccountHolderName = bankAccountHolderName.trim()
                )
                error = when {
                    name.isBlank() -> "Nama wajib diisi."
                    phone.isBlank() -> "Nomor telepon wajib diisi."
                    phone != verifiedPhone -> "Verifikasi nomor HP baru dengan OTP."
                    email.isBlank() -> "Email wajib diisi."
                    !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() -> "Format email tidak valid."
                    else -> null
                }
                if (error == null) onSave(savedProfile)
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = LocalGreen)
        ) {
            Text("Simpan Profil")
        }
    }
}

@Composable
internal fun Field(label: String, value: String, minLines: Int = 1, enabled: Boolean = true, keyboardType: KeyboardType = KeyboardType.Text, onValueChange: (String) -> Unit) {
    // A plain full-width outlined text field. The label, keyboard type, minimum line count and
    // enabled flag are the only settings callers can change.
    OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), enabled = enabled, label = { Text(label) }, keyboardOptions = KeyboardOptions(keyboardType = keyboardType), minLines = minLines, shape = RoundedCornerShape(8.dp))
}

// The order form's need field, beside the Field it uses.
internal class OrderNeedItem(private val need: MutableState<String>) :
    @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        Field("Kebutuhan / Keluhan", need.value, 3) { need.value = it }
    }
}

// The job form's region field before a first chat is the same field.
@Composable
internal fun FirstChatRegionField(label: String, selected: RegionOption, options: List<RegionOption>, enabled: Boolean = true, onSelected: (RegionOption) -> Unit) =
    RegionField(label, selected, options, enabled, onSelected)

/**
 * The field shows the selected option's name. The menu content is built per composition from the
 * options, the callback and the menu's open state.
 */
@Composable
internal fun RegionField(label: String, selected: RegionOption, options: List<RegionOption>, enabled: Boolean = true, onSelected: (RegionOption) -> Unit) =
    DropdownField(label, selected.name, enabled) { RegionOptionsMenuContent(options, onSelected, it)(this) }

/** A read-only field that opens a menu of the given items; they get the menu's open state to close it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DropdownField(label: String, value: String, enabled: Boolean = true, items: @Composable ColumnScope.(MutableState<Boolean>) -> Unit) {
    // The open state is remembered per call site, so each dropdown opens independently. It is
    // passed to the items so that a selection can close the menu.
    val expanded = remember { mutableStateOf(false) }
    // A disabled field ignores expand requests, so its menu cannot open.
    ExposedDropdownMenuBox(expanded.value, onExpandedChange = { if (enabled) expanded.value = !expanded.value }) {
        // A read-only field with an empty change handler. The value changes only through the
        // items' callbacks.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth().menuAnchor(),
            enabled = enabled,
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded.value) },
            shape = RoundedCornerShape(8.dp)
        )
        // Dismissing the menu, by tapping outside it or pressing back, closes it without a
        // selection.
        ExposedDropdownMenu(expanded.value, { expanded.value = false }) { items(expanded) }
    }
}

// Dropdown content for the region field: one item per option; picking one reports it and closes the menu.
private class RegionOptionsMenuContent(
    private val options: List<RegionOption>,
    private val onSelected: (RegionOption) -> Unit,
    private val expanded: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        for (option in options) {
            // Each option's click handler is cached by the callback and the option, so it is
            // rebuilt only when either one changes. Picking reports the option first and then
            // closes the menu.
            val onClick = remember(onSelected, option) {
                {
                    onSelected(option)
                    expanded.value = false
                }
            }
            DropdownMenuItem(
                text = {
                    RegionOptionLabel(option)
                },
                onClick = onClick,
            )
        }
    }
}

@Composable
private fun RegionOptionLabel(option: RegionOption) = Text(option.name)

// The region lists below a chosen region, from the region service.
private fun loadCities(province: RegionOption) = BackendApi.fetchCities(province.id)
private fun loadDistricts(city: RegionOption) = BackendApi.fetchDistricts(city.id)
private fun loadVillages(district: RegionOption) = BackendApi.fetchVillages(district.id)

// Treats the literal strings "null" and "undefined" as empty.
private fun String.cleanNullableBackendValue(): String =
    trim().takeIf { value ->
        !value.equals("null", ignoreCase = true) &&
            !value.equals("undefined", ignoreCase = true)
    }.orEmpty()

/**
 * A blank code fails at once and sets no loading state. Otherwise the helper marks loading, clears
 * the old error and referrer, and looks the code up on IO. Loading is cleared after either
 * outcome.
 */
private fun validateReferralCode(
    code: String,
    scope: CoroutineScope,
    initialProfile: ConsumerProfile,
    referralCode: (String) -> Unit,
    referrerId: (String) -> Unit,
    referrerName: (String) -> Unit,
    referralLoading: (Boolean) -> Unit,
    error: (String?) -> Unit
) {
    val trimmedCode = code.trim()
    if (trimmedCode.isBlank()) {
        error("QR referral tidak berisi ID yang valid.")
        return
    }
    referralLoading(true)
    error(null)
    // The previous referrer is cleared before the lookup, so stale details are never shown beside
    // a new scan's result.
    referrerId("")
    referrerName("")
    scope.launch {
        runCatching {
            // The lookup runs against the original profile passed in, not the edited fields.
            withContext(Dispatchers.IO) { initialProfile.lookupReferrer(trimmedCode) }
        }.onSuccess { referrer ->
            val validatedId = referrer.id.cleanNullableBackendValue()
                .takeIf { it != "0" }
                .orEmpty()
            val validatedName = referrer.name.cleanNullableBackendValue()
            referrerId(validatedId)
            referrerName(validatedName)
            // The referral code from the response wins, and the scanned code is used only when the
            // response has none.
            referralCode(referrer.referralCode.cleanNullableBackendValue().ifBlank { trimmedCode })
            // When the id or name is unusable, the code is cleared so nothing incomplete is saved.
            // For example, id "0" with name "Budi" gives an empty id and the "incomplete" error.
            if (validatedId.isBlank() || validatedName.isBlank()) {
                referralCode("")
                error("Data referral tidak lengkap.")
            }
        }.onFailure { lookupError ->
            referralCode("")
            referrerId("")
            referrerName("")
            error(lookupError.message ?: "Kode referral tidak ditemukan.")
        }
        referralLoading(false)
    }
}

/**
 * Every exception in decoding, cropping or encoding is caught by runCatching, and null is
 * returned.
 */
internal fun Uri.toProfilePhotoDataUrl(context: Context): String? = runCatching {
    // On API 28 and above, ImageDecoder is used. The software allocator asks for a heap-backed
    // bitmap instead of a hardware one.
    val source = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        ImageDecoder.createSource(context.contentResolver, this)
    } else null
    val bitmap = source?.let {
        ImageDecoder.decodeBitmap(it) { decoder, _, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    } ?: context.contentResolver.openInputStream(this)?.use(BitmapFactory::decodeStream)
    if (bitmap == null) null else {
        // Center-crop to a square, then cap the side at 560 px.
        val side = minOf(bitmap.width, bitmap.height)
        // The crop is centred on the longer axis. For example, a 1200x800 image gives side 800 and
        // offsets (200, 0), and a 400x300 image gives side 300 and offsets (50, 0).
        val cropped = Bitmap.createBitmap(
            bitmap,
            (bitmap.width - side) / 2,
            (bitmap.height - side) / 2,
            side,
            side
        )
        // The image is only ever shrunk. An 800 px side gives a ratio of 0.7 and a 560x560 result,
        // while a 300 px side is kept as is.
        val resized = if (side > 560) {
            val ratio = 560f / side
            Bitmap.createScaledBitmap(
                cropped,
                (cropped.width * ratio).toInt(),
                (cropped.height * ratio).toInt(),
                true
            )
        } else cropped
        val output = ByteArrayOutputStream()
        // The image is JPEG-encoded at quality 86. NO_WRAP keeps the Base64 text free of line
        // breaks, so the data URL stays a single string.
        resized.compress(Bitmap.CompressFormat.JPEG, 86, output)
        "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
    }
}.getOrNull()
