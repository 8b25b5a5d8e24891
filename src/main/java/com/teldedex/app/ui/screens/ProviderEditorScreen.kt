/*
 * Shows a step-by-step Compose form for provider data, a single service or a sponsor registration,
 * chosen by mode. One remembered form state is shared by the camera and location callbacks, the
 * step item builders and the partner panels; each writes a whole new form into it. On first
 * composition one effect loads the form and the lookup data in order, and keyed effects reload
 * each region list when its parent id changes. The bottom button runs the current step's check and
 * then either opens the next step or hands the form to onSave on the last step. PartnerContact and
 * RegistrationPayment send their own requests through partnerCall and share one message state.
 */
package com.teldedex.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import com.google.android.gms.location.LocationServices
import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.ProviderRegistrationInfo
import com.teldedex.app.data.RegionOption
import com.teldedex.app.data.ServiceCategory
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.PaymentMethod
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.model.toRupiahText
import com.teldedex.app.ui.components.SectionTitle
import com.teldedex.app.ui.loadProviderProfileEditor
import com.teldedex.app.ui.loadSponsorRegistrationForm
import com.teldedex.app.ui.theme.LocalGreen
import com.teldedex.app.ui.theme.MutedText
import com.teldedex.app.ui.theme.SoftBackground
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * These strings are both the step labels shown in the header and the keys the step `when` blocks
 * match on, so every step list must use these exact values.
 */
private const val PERSONAL = "Data Diri"
private const val SKILLS = "Kategori & Keahlian"
private const val ABILITY = "Kemampuan Layanan"
private const val PAYMENT = "Pembayaran"

/**
 * The provider editor, step by step. ProviderProfile edits the provider data; an account without
 * the provider role also picks its first service and pays the registration. Service edits one
 * service (adds one when [initialForm] is null). Unless a service is given, the form loads from the
 * partner profile, blanks filled from the account. A step's check must pass before the next opens.
 */
@Composable
fun ProviderEditorScreen(
    padding: PaddingValues,
    mode: ProviderEditorMode,
    initialForm: ProviderProfileForm?,
    consumerProfile: ConsumerProfile,
    serviceCategories: List<ServiceCategory>,
    services: List<ProviderProfileForm>,
    isSaving: Boolean,
    saveMessage: String?,
    onBack: () -> Unit,
    onSave: (ProviderProfileForm) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val token = consumerProfile.backendToken
    // The initial form comes from initialForm, or an empty form with a blank id, and the account
    // fills its blanks; remember has no key, so a later initialForm is ignored while the screen
    // stays composed.
    val formState = remember { mutableStateOf((initialForm ?: ProviderProfileForm(id = "")).withConsumerFallback(consumerProfile)) }
    val form = formState.value
    // Loading is false only for Service mode with a given form. For example, ProviderProfile gives
    // true, and Service with a null initialForm also gives true, so the form is fetched in that
    // case too.
    val loading = remember { mutableStateOf(mode != ProviderEditorMode.Service || initialForm == null) }
    val provinces = remember { mutableStateOf<List<RegionOption>>(emptyList()) }
    val cities = remember { mutableStateOf<List<RegionOption>>(emptyList()) }
    val districts = remember { mutableStateOf<List<RegionOption>>(emptyList()) }
    val villages = remember { mutableStateOf<List<RegionOption>>(emptyList()) }
    // The pending target and uri are handed to the personal step and read by the camera callbacks
    // when the result arrives, which tells the result which file and which field a shot belongs
    // to.
    val pendingPhotoTarget = remember { mutableStateOf<String?>(null) }
    val pendingPhotoUri = remember { mutableStateOf<Uri?>(null) }
    val locationStatus = remember { mutableStateOf<String?>(null) }
    // A single message serves the partner requests of both the personal and the payment steps, so
    // an answer can still show after moving between them.
    val partnerMessage = remember { mutableStateOf("") }
    // The step value is an index into steps. It is 0-based and stays below steps.size, because the
    // button only increments it before the last index.
    var step by remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    // Each step opens at its top.
    LaunchedEffect(step) { listState.scrollToItem(0) }
    var error by remember { mutableStateOf<String?>(null) }
    var promoActive by remember { mutableStateOf(false) }
    var registrationInfo by remember { mutableStateOf<ProviderRegistrationInfo?>(null) }
    // Fixed on opening, so the steps stay while the registration's save changes the account.
    val registering = remember { mode == ProviderEditorMode.ProviderProfile && consumerProfile.providerRoleStatus.isBlank() }
    // For example, a registered provider gets 2 steps, so index 1 is both the payment page and the
    // last step, and its button saves.
    val steps = when (mode) {
        ProviderEditorMode.Service -> listOf(SKILLS, ABILITY)
        ProviderEditorMode.SponsorRegistration -> listOf(PERSONAL)
        ProviderEditorMode.ProviderProfile -> if (registering) listOf(PERSONAL, SKILLS, ABILITY, PAYMENT) else listOf(PERSONAL, PAYMENT)
    }
    val calendar = remember { Calendar.getInstance() }
    // Locale.US keeps the digits of the formatted date ASCII whatever the device locale is.
    val dateFormatter = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US) }
    val fusedLocationClient = remember(context) { LocationServices.getFusedLocationProviderClient(context) }
    // The photo the camera took goes, as a data URL, into the field its target names.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = pendingPhotoUri.value
        // Nothing changes if the camera reports no saved picture or no uri is pending. The
        // conversion runs on the IO dispatcher.
        if (saved && uri != null) scope.launch {
            val photo = withContext(Dispatchers.IO) { uri.toProfilePhotoDataUrl(context) }
            // The current formState is read when the conversion finishes, not the form captured
            // earlier, so edits made during the conversion are kept.
            formState.value = formState.value.run {
                // The target "ktp" fills ktpPhotoUri and "selfie" fills selfieKtpUri; any other
                // value, including null, fills selfPhotoUri.
                when (pendingPhotoTarget.value) { "ktp" -> copy(ktpPhotoUri = photo); "selfie" -> copy(selfieKtpUri = photo); else -> copy(selfPhotoUri = photo) }
            }
        }
    }
    // The camera starts only after the permission is granted and a uri is pending; a denial does
    // nothing.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) pendingPhotoUri.value?.let { cameraLauncher.launch(it) }
    }
    val locationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) captureLocation(context, fusedLocationClient, locationStatus, scope, provinces, cities, districts, villages, formState)
    }
    // These run in sequence in one coroutine: the form load, then the provinces, then the
    // promotion flag and the registration info.
    LaunchedEffect(Unit) {
        if (loading.value) {
            // Sponsor registration loads its own form. On failure the prefilled form stays and the
            // message goes to error, where it shows above the button.
            runCatching { withContext(Dispatchers.IO) { if (mode == ProviderEditorMode.SponsorRegistration) loadSponsorRegistrationForm(token) else loadProviderProfileEditor(token) } }
                .onSuccess { formState.value = it.withConsumerFallback(consumerProfile) }
                .onFailure { error = it.message ?: "Data penyedia gagal dimuat." }
            // Loading is cleared after success or failure alike, so the button becomes enabled
            // even when the load failed.
            loading.value = false
        }
        // A failed province load gives an empty list rather than an error.
        if (mode != ProviderEditorMode.Service) provinces.value = runCatching { withContext(Dispatchers.IO) { loadProvinces() } }.getOrDefault(emptyList())
        if (mode == ProviderEditorMode.ProviderProfile) {
            // If either call fails, the promotion counts as off, which hides PROMO_PROVIDER, and
            // the registration info stays null, which hides the fee line.
            promoActive = runCatching { withContext(Dispatchers.IO) { checkFreeProviderPromo() } }.getOrDefault(false)
            registrationInfo = runCatching { withContext(Dispatchers.IO) { BackendApi.fetchProviderRegistrationInfo(token) } }.getOrNull()
        }
    }
    // Each region list of the personal step reloads when the level above it changes.
    if (mode != ProviderEditorMode.Service) {
        // The list always holds these three entries in this order, so each effect keeps its place
        // across recompositions. A blank parent id leaves the previous list in place, and a failed
        // load keeps the old options.
        listOf(Triple(form.provinceId, cities, ::loadCities), Triple(form.cityId, districts, ::loadDistricts), Triple(form.districtId, villages, ::loadVillages))
            .forEach { (parentId, options, load) ->
                LaunchedEffect(parentId) {
                    if (parentId.isNotBlank()) runCatching { withContext(Dispatchers.IO) { load(formState) } }.onSuccess { options.value = it }
                }
            }
    }
    // Each key is "category:detail" and maps to the detail id; for category A with detail B the
    // key is "A:B". If two keys are equal, toMap keeps the last one.
    val skillIds = serviceCategories.flatMap { category -> category.details.map { "${category.name}:${it.name}" to it.id } }.toMap()
    // These are the skills used by the other services, in the same "category:detail" form as
    // skillIds. The service being edited is left out by its id.
    val takenSkills = services.filter { it.id != form.id }.flatMapTo(mutableSetOf()) { service -> service.categoryDetails.map { "${service.category}:$it" } }
    // Only ProviderProfile's personal step and the ability step are checked; the skills, payment
    // and sponsor personal steps always pass.
    fun stepError(): String? = when (steps[step]) {
        PERSONAL -> if (mode == ProviderEditorMode.ProviderProfile) form.providerProfileError() else null
        ABILITY -> form.serviceError()
        else -> null
    }

    LazyColumn(
        Modifier.fillMaxSize().background(SoftBackground).padding(padding),
        listState,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Back first returns to the previous step with the form kept, and leaves the
                // screen only from step 0.
                IconButton({ if (step > 0) step-- else onBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali") }
                Column {
                    val title = when {
                        mode == ProviderEditorMode.Service -> if (initialForm == null) "Tambah Layanan" else "Ubah Layanan"
                        mode == ProviderEditorMode.SponsorRegistration -> "Daftar Sponsor"
                        registering -> "Daftar Penyedia"
                        else -> "Data Penyedia"
                    }
                    Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    // For example, step index 1 of four shows "Langkah 2 dari 4: Kategori &
                    // Keahlian".
                    Text("Langkah ${step + 1} dari ${steps.size}: ${steps[step]}", color = MutedText)
                }
            }
        }
        // While the form loads, only the loading text shows and no step page is built.
        if (loading.value) item { Text("Memuat data...", color = MutedText) } else when (steps[step]) {
            PERSONAL -> {
                item {
                    // Each step builder's result is invoked with this item scope, so its content
                    // composes inside this item.
                    PersonalStepItem(
                        formState, context, cameraLauncher, cameraPermissionLauncher, mode, fusedLocationClient, scope, locationPermissionLauncher,
                        calendar, dateFormatter, provinces, cities, districts, villages, pendingPhotoTarget, pendingPhotoUri, locationStatus
                    )(this)
                }
                // The partner panel appears only in ProviderProfile mode, and its sponsor code
                // edits flow back into formState.
                if (mode == ProviderEditorMode.ProviderProfile) item { PartnerContact(form, token, partnerMessage) { formState.value = it } }
            }
            SKILLS -> item {
                // The builder receives the category names, each name's detail names, each name's
                // id, the skill id map and the skills already taken.
                CategorySkillStepItem(
                    serviceCategories.map { it.name }, serviceCategories.associate { category -> category.name to category.details.map { it.name } },
                    serviceCategories.associate { it.name to it.id }, skillIds, takenSkills, formState
                )(this)
            }
            ABILITY -> item { ServiceAbilityStepItem(formState)(this) }
            else -> item { RegistrationPayment(form, registering, promoActive, registrationInfo, token, partnerMessage) { formState.value = it } }
        }
        // A step error takes the place of the save message. Each press recomputes the error, so
        // passing the check clears it.
        item {
            (error ?: saveMessage)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The button saves only on the last step, and it is disabled while saving or loading,
            // so a press cannot start a second save.
            val last = step == steps.lastIndex
            Button(
                onClick = {
                    error = stepError()
                    if (error == null) if (last) onSave(form) else step++
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSaving && !loading.value,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = LocalGreen)
            ) {
                // The label is "Lanjut" before the last step. On the last step it is
                // "Menyimpan..." while saving, then "Daftar & Bayar" when registering, else
                // "Simpan".
                Text(when { !last -> "Lanjut"; isSaving -> "Menyimpan..."; registering -> "Daftar & Bayar"; else -> "Simpan" })
            }
        }
    }
}

/** The phone's OTP verification and the sponsor code check of the provider data. */
@Composable
private fun PartnerContact(form: ProviderProfileForm, token: String, message: MutableState<String>, onFormChange: (ProviderProfileForm) -> Unit) =
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Requests run in this panel's own scope, so they are cancelled when the panel leaves
        // composition.
        val scope = rememberCoroutineScope()
        // A null code hides the OTP field. Sending sets the code to an empty string at once,
        // whatever the outcome, so the field appears and any old code is cleared.
        var otp by remember { mutableStateOf<String?>(null) }
        OutlinedButton({ otp = ""; scope.partnerCall(message) { BackendApi.sendPartnerPhoneOtp(token, form.phone) } }, Modifier.fillMaxWidth()) {
            Text("Kirim OTP ke Nomor HP")
        }
        // The field keeps only digits, up to 6; typing "12a3456789" leaves "123456". The verify
        // button enables only at exactly 6 digits.
        otp?.let { code ->
            Field("Kode OTP", code, keyboardType = KeyboardType.NumberPassword) { otp = it.filter(Char::isDigit).take(6) }
            OutlinedButton({ scope.partnerCall(message) { BackendApi.verifyPartnerPhoneOtp(token, form.phone, code) } }, Modifier.fillMaxWidth(), code.length == 6) {
                Text("Verifikasi Nomor HP")
            }
        }
        // The sponsor code is kept in the form, so it also reaches onSave.
        Field("Kode sponsor", form.sponsorCode) { onFormChange(form.copy(sponsorCode = it)) }
        // A found sponsor shows as "Sponsor: " followed by the name; a failure shows its error
        // message instead.
        OutlinedButton({ scope.partnerCall(message) { "Sponsor: " + BackendApi.lookupPartnerSponsorCode(token, form.sponsorCode).name } }, Modifier.fillMaxWidth()) {
            Text("Cek Kode Sponsor")
        }
        if (message.value.isNotBlank()) Text(message.value, color = MutedText)
    }

/**
 * The registration fee with its payment method (the promotion only while the backend runs it), or
 * for a registered provider the payment status; and the bank account for payouts.
 */
@Composable
private fun RegistrationPayment(
    form: ProviderProfileForm,
    registering: Boolean,
    promoActive: Boolean,
    info: ProviderRegistrationInfo?,
    token: String,
    message: MutableState<String>,
    onFormChange: (ProviderProfileForm) -> Unit
) = Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    val scope = rememberCoroutineScope()
    SectionTitle("Pembayaran Pendaftaran")
    // A null info shows no fee line, and a registered provider also sees the status.
    info?.let { Text("Biaya pendaftaran ${it.baseAmount.toRupiahText()}" + if (registering) "" else ", status: ${it.status}", color = MutedText) }
    if (registering) DropdownField("Metode pembayaran", form.registrationPaymentMethod.label) { expanded ->
        val methods = PaymentMethod.entries.filter { promoActive || it != PaymentMethod.PROMO_PROVIDER }
        with(PaymentMethodDropdownItems(methods, { onFormChange(form.copy(registrationPaymentMethod = it)) }, expanded)) { Content() }
    }
    SectionTitle("Rekening Pencairan")
    // The bank fields live in the form, so for a registering account they reach the backend only
    // through onSave with the rest of the form.
    Field("Nama bank", form.bankName) { onFormChange(form.copy(bankName = it)) }
    Field("Nomor rekening", form.bankAccountNumber, keyboardType = KeyboardType.Number) { onFormChange(form.copy(bankAccountNumber = it)) }
    Field("Nama pemilik rekening", form.bankAccountHolderName) { onFormChange(form.copy(bankAccountHolderName = it)) }
    // A registered provider saves the bank account on its own through this button, separately from
    // the form save.
    if (!registering) OutlinedButton({
        scope.partnerCall(message) { BackendApi.updateProviderBank(token, form.bankName, form.bankAccountNumber, form.bankAccountHolderName) }
    }, Modifier.fillMaxWidth()) { Text("Simpan Rekening") }
    if (message.value.isNotBlank()) Text(message.value, color = MutedText)
}

/** Runs one partner request off the main thread and shows its answer, or its error. */
private fun CoroutineScope.partnerCall(message: MutableState<String>, request: () -> String) {
    // The request runs on the IO dispatcher. Its returned text, or the error message, overwrites
    // the shared message, so the last request to finish decides what shows.
    launch { message.value = runCatching { withContext(Dispatchers.IO) { request() } }.getOrElse { it.message ?: "Permintaan gagal." } }
}
