package com.teldedex.app.ui.screens

import android.Manifest
import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Priority
import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.RegionOption
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.model.providerLocationLabel
import com.teldedex.app.ui.components.FilterChipText
import com.teldedex.app.ui.theme.MutedText
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/** List item content for the personal data step of the provider editor. */
internal class PersonalStepItem(private val formState: MutableState<ProviderProfileForm>, private val context: Context, private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>, private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>, private val mode: ProviderEditorMode, private val fusedLocationClient: FusedLocationProviderClient, private val scope: CoroutineScope, private val locationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>, private val calendar: Calendar, private val dateFormatter: SimpleDateFormat, private val provincesState: MutableState<List<RegionOption>>, private val citiesState: MutableState<List<RegionOption>>, private val districtsState: MutableState<List<RegionOption>>, private val villagesState: MutableState<List<RegionOption>>, private val pendingPhotoTargetState: MutableState<String?>, private val pendingPhotoUriState: MutableState<Uri?>, private val locationStatusState: MutableState<String?>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Reading the state value here makes this item recompose whenever any field of the form is
        // replaced.
        val form = formState.value
        // Keyed on the state holder only, so the step gets the same callback on every
        // recomposition. Each call replaces the whole form.
        val onFormChange = remember(formState) { { next: ProviderProfileForm -> formState.value = next } }
        val provinces = provincesState.value
        val cities = citiesState.value
        val districts = districtsState.value
        val villages = villagesState.value
        // The three camera callbacks differ only in the target tag handed to launchIdentityCamera,
        // which shares the pending photo target and URI states.
        val onIdentityCamera = remember(context, cameraLauncher, cameraPermissionLauncher) {
            {
                launchIdentityCamera(
                    context = context,
                    cameraLauncher = cameraLauncher,
                    cameraPermissionLauncher = cameraPermissionLauncher,
                    pendingPhotoTargetState = pendingPhotoTargetState,
                    pendingPhotoUriState = pendingPhotoUriState,
                    target = "ktp"
                )
            }
        }
        val onSelfieCamera = remember(context, cameraLauncher, cameraPermissionLauncher) {
            {
                launchIdentityCamera(
                    context = context,
                    cameraLauncher = cameraLauncher,
                    cameraPermissionLauncher = cameraPermissionLauncher,
                    pendingPhotoTargetState = pendingPhotoTargetState,
                    pendingPhotoUriState = pendingPhotoUriState,
                    target = "selfie"
                )
            }
        }
        val onSelfCamera = remember(context, cameraLauncher, cameraPermissionLauncher) {
            {
                launchIdentityCamera(
                    context = context,
                    cameraLauncher = cameraLauncher,
                    cameraPermissionLauncher = cameraPermissionLauncher,
                    pendingPhotoTargetState = pendingPhotoTargetState,
                    pendingPhotoUriState = pendingPhotoUriState,
                    target = "self"
                )
            }
        }
        // Sponsor registration shows identity fields and location actions but turns off the
        // identity camera. It is the only mode where captureSelf is on.
        val allowIdentityCamera = mode != ProviderEditorMode.SponsorRegistration
        val showLocationActions = mode == ProviderEditorMode.SponsorRegistration || mode == ProviderEditorMode.ProviderProfile
        val captureSelf = mode == ProviderEditorMode.SponsorRegistration
        val showIdentityFields = mode == ProviderEditorMode.ProviderProfile || mode == ProviderEditorMode.SponsorRegistration
        // Outside the location-enabled modes the status is passed as null, so no location message
        // shows even if one is held.
        val status = if (showLocationActions) locationStatusState.value else null
        // Location capture is only offered in sponsor registration and provider profile modes
        val onLocationClick = if (showLocationActions) {
            // The mode is fixed for this instance, so this branch and its remember call stay the
            // same across recompositions.
            remember(context, fusedLocationClient, scope, formState, locationPermissionLauncher) {
                {
                    // Permission is checked on every click. When it is missing, this click only
                    // requests it and no location is captured.
                    if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        captureLocation(
                            context = context,
                            fusedLocationClient = fusedLocationClient,
                            locationStatusState = locationStatusState,
                            scope = scope,
                            provincesState = provincesState,
                            citiesState = citiesState,
                            districtsState = districtsState,
                            villagesState = villagesState,
                            formState = formState
                        )
                    } else {
                        locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    }
                }
            }
        } else {
            // A null handler tells PersonalStep there is no location action in this mode.
            null
        }
        // The dialog opens on the calendar's current date. The shared calendar keeps the last
        // picked date, so a second opening starts there.
        val onDateClick = remember(context, calendar, formState, dateFormatter) {
            {
                DatePickerDialog(
                    context,
                    { _, year, month, dayOfMonth ->
                        calendar.set(year, month, dayOfMonth)
                        // Reads the current form when the date is picked, not the form from
                        // composition time. Edits made while the dialog was open are kept. The
                        // month stays zero-based, so 5 March arrives as month 2.
                        formState.value = formState.value.copy(
                            birthDate = dateFormatter.format(calendar.time)
                        )
                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
                ).show()
            }
        }

        PersonalStep(
            form = form,
            onFormChange = onFormChange,
            provinces = provinces,
            cities = cities,
            districts = districts,
            villages = villages,
            onIdentityCamera = onIdentityCamera,
            onSelfieCamera = onSelfieCamera,
            onSelfCamera = onSelfCamera,
            allowIdentityCamera = allowIdentityCamera,
            showLocationActions = showLocationActions,
            captureSelf = captureSelf,
            showIdentityFields = showIdentityFields,
            locationStatus = status,
            onLocationClick = onLocationClick,
            onDateClick = onDateClick
        )
    }
}

/**
 * The personal data step: name, identity, phone, region and street, the GPS location, the photos
 * and the conduct statements. Identity and conduct show with showIdentityFields; the KTP and selfie
 * cameras with allowIdentityCamera, the own photo also with captureSelf.
 */
@Composable
internal fun PersonalStep(
    form: ProviderProfileForm,
    onFormChange: (ProviderProfileForm) -> Unit,
    provinces: List<RegionOption>,
    cities: List<RegionOption>,
    districts: List<RegionOption>,
    villages: List<RegionOption>,
    onIdentityCamera: () -> Unit,
    onSelfieCamera: () -> Unit,
    onSelfCamera: () -> Unit,
    allowIdentityCamera: Boolean,
    showLocationActions: Boolean,
    captureSelf: Boolean,
    showIdentityFields: Boolean,
    locationStatus: String?,
    onLocationClick: (() -> Unit)?,
    onDateClick: () -> Unit
) = Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    Field("Nama lengkap", form.name) { onFormChange(form.copy(name = it)) }
    if (showIdentityFields) {
        Field("NIK", form.nik, keyboardType = KeyboardType.Number) { onFormChange(form.copy(nik = it.filter(Char::isDigit).take(16))) }
        OutlinedButton(onDateClick, Modifier.fillMaxWidth()) { Text("Tanggal lahir: ${form.birthDate.ifBlank { "pilih" }}") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("male" to "Laki-laki", "female" to "Perempuan").forEach { (value, label) ->
                FilterChipText(label, form.gender == value) { onFormChange(form.copy(gender = value)) }
            }
        }
    }
    Field("Nomor HP", form.phone, keyboardType = KeyboardType.Phone) { onFormChange(form.copy(phone = it)) }
    // Choosing a region clears the levels below it.
    RegionField("Provinsi", RegionOption(form.provinceId, form.provinceName), provinces) {
        onFormChange(form.copy(provinceId = it.id, provinceName = it.name, cityId = "", cityName = "", districtId = "", districtName = "", villageId = "", villageName = ""))
    }
    RegionField("Kota/Kabupaten", RegionOption(form.cityId, form.cityName), cities, form.provinceId.isNotBlank()) {
        onFormChange(form.copy(cityId = it.id, cityName = it.name, districtId = "", districtName = "", villageId = "", villageName = ""))
    }
    RegionField("Kecamatan", RegionOption(form.districtId, form.districtName), districts, form.cityId.isNotBlank()) {
        onFormChange(form.copy(districtId = it.id, districtName = it.name, villageId = "", villageName = ""))
    }
    RegionField("Kelurahan/Desa", RegionOption(form.villageId, form.villageName), villages, form.districtId.isNotBlank()) {
        onFormChange(form.copy(villageId = it.id, villageName = it.name))
    }
    Field("Alamat jalan", form.location, minLines = 2) { onFormChange(form.copy(location = it)) }
    if (showLocationActions && onLocationClick != null) {
        OutlinedButton(onLocationClick, Modifier.fillMaxWidth()) { Text("Ambil Lokasi GPS") }
        Text(locationStatus ?: providerLocationLabel("", "", "", "", form.latitude, form.longitude).ifBlank { "Lokasi GPS belum diambil." }, color = MutedText)
    }
    if (allowIdentityCamera) {
        PhotoButton("Foto KTP", form.ktpPhotoUri, onIdentityCamera)
        PhotoButton("Foto Selfie dengan KTP", form.selfieKtpUri, onSelfieCamera)
    }
    if (allowIdentityCamera || captureSelf) PhotoButton("Foto Diri", form.selfPhotoUri, onSelfCamera)
    if (showIdentityFields) {
        CheckRow("Saya tidak mengonsumsi alkohol dan obat terlarang.", form.confirmsNoAlcoholOrDrugs) { onFormChange(form.copy(confirmsNoAlcoholOrDrugs = it)) }
        CheckRow("Saya tidak menggunakan tato.", form.confirmsNoTattoos) { onFormChange(form.copy(confirmsNoTattoos = it)) }
        CheckRow("Saya tidak menggunakan anting (bagi laki-laki).", form.confirmsNoEarringsForMen) { onFormChange(form.copy(confirmsNoEarringsForMen = it)) }
        CheckRow("Saya bersedia berpakaian sopan dan santun.", form.agreesModestPoliteClothing) { onFormChange(form.copy(agreesModestPoliteClothing = it)) }
    }
}

@Composable
private fun PhotoButton(label: String, photo: String?, onClick: () -> Unit) =
    OutlinedButton(onClick, Modifier.fillMaxWidth()) { Text(if (photo.isNullOrBlank()) label else "$label ✓") }

/** A statement the user ticks; the whole row toggles it. */
@Composable
internal fun CheckRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, null)
        Text(text)
    }

/**
 * Opens the camera for one of the identity photos ("ktp", "selfie" or "self"). The picture goes to
 * a cache file shared through the FileProvider; the target and its Uri wait in the pending states
 * for the camera's result. Without the camera permission it is asked for first.
 */
internal fun launchIdentityCamera(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingPhotoTargetState: MutableState<String?>,
    pendingPhotoUriState: MutableState<Uri?>,
    target: String
) {
    val file = File(context.cacheDir, "identity/$target.jpg").apply { parentFile?.mkdirs() }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    pendingPhotoTargetState.value = target
    pendingPhotoUriState.value = uri
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        cameraLauncher.launch(uri)
    } else {
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }
}

/**
 * Reads the current GPS fix into the form, then names it with the geocoder and looks those names up
 * in the region lists. The regions are taken only when all four levels are found; otherwise the
 * user picks them.
 */
@SuppressLint("MissingPermission")
internal fun captureLocation(
    context: Context,
    fusedLocationClient: FusedLocationProviderClient,
    locationStatusState: MutableState<String?>,
    scope: CoroutineScope,
    provincesState: MutableState<List<RegionOption>>,
    citiesState: MutableState<List<RegionOption>>,
    districtsState: MutableState<List<RegionOption>>,
    villagesState: MutableState<List<RegionOption>>,
    formState: MutableState<ProviderProfileForm>
) {
    locationStatusState.value = "Membaca GPS..."
    scope.launch {
        runCatching {
            val location = fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).await()
                ?: error("Lokasi GPS belum tersedia. Coba lagi di tempat terbuka.")
            withContext(Dispatchers.IO) {
                val address = runCatching { Geocoder(context, Locale("id", "ID")).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull() }.getOrNull()
                val parts = ProviderLocationParts(
                    address?.adminArea.orEmpty(), address?.subAdminArea.orEmpty(), address?.locality.orEmpty(), address?.subLocality.orEmpty(),
                    listOfNotNull(address?.thoroughfare, address?.subThoroughfare).joinToString(" "), address?.getAddressLine(0).orEmpty()
                )
                Triple(location, parts, resolveProviderRegions(parts, provincesState.value))
            }
        }.onSuccess { (location, parts, regions) ->
            val form = formState.value.copy(latitude = location.latitude, longitude = location.longitude, location = parts.streetAddress.ifBlank { formState.value.location })
            formState.value = if (!regions.isComplete) form else form.copy(
                provinceId = regions.province.id, provinceName = regions.province.name, cityId = regions.city.id, cityName = regions.city.name,
                districtId = regions.district.id, districtName = regions.district.name, villageId = regions.village.id, villageName = regions.village.name
            )
            if (regions.isComplete) {
                citiesState.value = regions.cities
                districtsState.value = regions.districts
                villagesState.value = regions.villages
            }
            locationStatusState.value = if (regions.isComplete) "Lokasi tersimpan: ${parts.fullAddress.ifBlank { regions.village.name }}" else "Lokasi tersimpan. Pilih wilayah secara manual."
        }.onFailure { locationStatusState.value = it.message ?: "Lokasi GPS gagal dibaca." }
    }
}

/** Finds each level by name (either name may contain the other), loading the lists below on the way. */
private fun resolveProviderRegions(parts: ProviderLocationParts, provinces: List<RegionOption>): ResolvedProviderRegions {
    fun List<RegionOption>.named(name: String) = name.lowercase().takeIf { it.isNotBlank() }?.let { wanted ->
        firstOrNull { it.name.lowercase().let { own -> own.contains(wanted) || wanted.contains(own) } }
    }
    val province = provinces.named(parts.provinceName) ?: return ResolvedProviderRegions()
    val cities = BackendApi.fetchCities(province.id)
    val city = cities.named(parts.cityName) ?: return ResolvedProviderRegions(province, cities = cities)
    val districts = BackendApi.fetchDistricts(city.id)
    val district = districts.named(parts.districtName) ?: return ResolvedProviderRegions(province, city, cities = cities, districts = districts)
    val villages = BackendApi.fetchVillages(district.id)
    return ResolvedProviderRegions(province, city, district, villages.named(parts.villageName) ?: RegionOption("", ""), cities, districts, villages)
}

/**
 * Option lists for city, district and village are kept alongside the chosen values.
 */
private data class ResolvedProviderRegions(
    val province: RegionOption = RegionOption("", ""),
    val city: RegionOption = RegionOption("", ""),
    val district: RegionOption = RegionOption("", ""),
    val village: RegionOption = RegionOption("", ""),
    val cities: List<RegionOption> = emptyList(),
    val districts: List<RegionOption> = emptyList(),
    val villages: List<RegionOption> = emptyList(),
) {
    /**
     * True only when all four levels have an id that is not blank. The default RegionOption("",
     * "") and whitespace-only ids count as unresolved.
     */
    val isComplete: Boolean
        get() = province.id.isNotBlank() &&
            city.id.isNotBlank() &&
            district.id.isNotBlank() &&
            village.id.isNotBlank()
}

/**
 * Every part defaults to an empty string, so a missing part is blank rather than null.
 */
private data class ProviderLocationParts(
    val provinceName: String = "",
    val cityName: String = "",
    val districtName: String = "",
    val villageName: String = "",
    val streetAddress: String = "",
    val fullAddress: String = "",
)
