package com.teldedex.app.ui.screens

import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.teldedex.app.data.RegionOption
import com.teldedex.app.model.ProviderProfileForm
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope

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
