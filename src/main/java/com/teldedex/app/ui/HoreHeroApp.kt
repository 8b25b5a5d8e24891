package com.teldedex.app.ui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.teldedex.app.model.ProviderBalance
import com.teldedex.app.ui.screens.ConsumerLoginScreen
import com.teldedex.app.ui.screens.ConsumerProfileScreen
import com.teldedex.app.ui.screens.HomeScreen
import com.teldedex.app.ui.screens.ProviderDashboardScreen
import com.teldedex.app.ui.screens.ProviderDetailScreen
import com.teldedex.app.ui.screens.ProviderEditorMode
import com.teldedex.app.ui.screens.ProviderEditorScreen
import com.teldedex.app.ui.screens.ProviderTermsScreen
import com.teldedex.app.ui.screens.SearchScreen
import com.teldedex.app.ui.screens.ProfileScreen
import com.teldedex.stubs.GoogleSignInStub
import kotlinx.coroutines.launch

/** A screen that the bottom bar leads to. */
private class BottomTab(val label: String, val icon: ImageVector, val screen: AppScreen)

private val bottomTabs = listOf(
    BottomTab("Beranda", Icons.Default.Home, AppScreen.Home),
    BottomTab("Profil", Icons.Default.Person, AppScreen.Profile)
)

/**
 * The app's root: it holds the shared state, loads what Home shows and shows the current screen.
 */
@Composable
fun HoreHeroApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state = remember { AppState(context) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Reads the last GPS fix once the location permission is there; without Play services or a fix
    // the saved place stays.
    val readDeviceLocation = {
        runCatching {
            LocationServices.getFusedLocationProviderClient(context).lastLocation.addOnSuccessListener { location ->
                if (location != null) scope.launch {
                    state.userLatitude.value = location.latitude
                    state.userLongitude.value = location.longitude
                    updateRealtimeDashboardLocation(
                        state.dashboardLocationPrefs, location, context, state.realtimeCityName,
                        state.realtimeDistrictName, state.realtimeVillageName, state.realtimeLocationLabel
                    )
                }
            }
        }
    }
    val locationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) readDeviceLocation()
    }
    LaunchedEffect(Unit) {
        refreshProviders(scope, state.providerCacheStorage, state.backendProviders)
        launch { loadDashboardBanners(state.dashboardBanners) }
        launch { runCatching { fetchServiceCategories() }.onSuccess { state.serviceCategories.value = it } }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            readDeviceLocation()
        } else {
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }
    LaunchedEffect(state.locationMessage.value) {
        val message = state.locationMessage.value
        // Cleared once shown: clearing it first would restart this effect and cancel the snackbar.
        if (message.isNotBlank()) {
            snackbarHostState.showSnackbar(message)
            state.locationMessage.value = ""
        }
    }
    // Back leads to Home; on Home a first press only arms the exit and a second one within two
    // seconds leaves.
    BackHandler {
        if (state.screen.value != AppScreen.Home) {
            state.screen.value = AppScreen.Home
        } else if (state.backToExitArmed.value) {
            (context as? Activity)?.finish()
        } else {
            state.backToExitArmed.value = true
            state.locationMessage.value = "Tekan kembali sekali lagi untuk keluar."
            scope.launch { clearBackToExitArmedAfterDelay(state.backToExitArmed) }
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        bottomBar = {
            // The bar shows on the screens it leads to.
            if (bottomTabs.any { it.screen == state.screen.value }) {
                NavigationBar(containerColor = Color.White) {
                    bottomTabs.forEach { tab ->
                        NavigationBarItem(
                            selected = state.screen.value == tab.screen,
                            onClick = { state.screen.value = tab.screen },
                            icon = { Icon(tab.icon, null) },
                            label = { Text(tab.label) }
                        )
                    }
                }
            }
        }
    ) { padding ->
        when (val screen = state.screen.value) {
            AppScreen.Home -> HomeScreen(
                padding = padding,
                providers = state.backendProviders.value,
                banners = state.dashboardBanners.value,
                categories = state.serviceCategories.value,
                locationLabel = state.realtimeLocationLabel.value,
                userLatitude = state.userLatitude.value,
                userLongitude = state.userLongitude.value,
                userDistrictName = state.realtimeDistrictName.value,
                totalAvailableBalance = state.providerBalance.value
                    ?.let { it.availableBalance + it.referralAvailableBalance } ?: 0L,
                query = state.query,
                category = state.category,
                categoryDetail = state.categoryDetail,
                cityFilter = state.cityFilter,
                districtFilter = state.districtFilter,
                villageFilter = state.villageFilter,
                radius = state.radius,
                aiIntent = state.aiIntent,
                onOpenFinance = {},
                onOpenSearch = { state.screen.value = AppScreen.Search },
                onOpenProvider = { state.screen.value = AppScreen.ProviderDetail(it) }
            )
            AppScreen.Search -> SearchScreen(
                padding = padding,
                providers = state.backendProviders.value,
                categories = listOf("Semua") + state.serviceCategories.value.map { it.name },
                gpsCityName = state.realtimeCityName.value,
                gpsDistrictName = state.realtimeDistrictName.value,
                gpsVillageName = state.realtimeVillageName.value,
                userLatitude = state.userLatitude.value,
                userLongitude = state.userLongitude.value,
                onBack = { state.screen.value = AppScreen.Home },
                onResolveServiceIntent = { text, onResult -> scope.launch { resolveServiceIntentAndReport(text, onResult) } },
                onOpenProvider = { state.screen.value = AppScreen.ProviderDetail(it, AppScreen.Search) }
            )
            is AppScreen.ProviderDetail -> ProviderDetailScreen(padding, screen.provider) { state.screen.value = screen.from }
            AppScreen.Profile -> ProfileScreen(
                padding = padding,
                consumerProfile = state.consumerProfile.value,
                partnerRoles = state.consumerProfile.value.let { listOf(it.providerRoleStatus.isNotBlank(), it.sponsorRoleStatus.isNotBlank()) },
                providerPersonalForm = state.providerPersonalForm.value,
                providerProfileSaveMessage = state.providerProfileSaveMessage.value,
                locationLabel = state.realtimeLocationLabel.value,
                onOpenConsumerLogin = { state.screen.value = AppScreen.ConsumerLogin },
                onEmailLogin = {
                    GoogleSignInStub.pickAccount(context) { idToken ->
                        scope.launch {
                            emailSignIn(
                                idToken, context, scope, state.consumerProfileStorage, state.providerProfileStorage, state.consumerProfile,
                                state.providerForms, state.providerBalance, state.providerBalanceMessage, state.providerCacheStorage,
                                state.backendProviders, state.locationMessage, state.screen
                            )
                        }
                    }
                },
                onEditConsumerProfile = { state.screen.value = AppScreen.EditProfile },
                onOpenReferralBalance = {},
                onOpenReferralUsers = {},
                onOpenProviderTerms = { state.screen.value = AppScreen.ProviderTerms },
                onOpenSponsorTerms = {},
                onOpenProviderDashboard = { state.screen.value = AppScreen.ProviderDashboard },
                onEditProviderProfile = { state.screen.value = AppScreen.ProviderEditor(ProviderEditorMode.ProviderProfile, it) },
                onMessage = { state.locationMessage.value = it },
                onCopyText = { label, text ->
                    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(label, text))
                    state.locationMessage.value = "$label disalin."
                },
                onShareText = { text ->
                    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
                },
                providerBalance = state.providerBalance.value ?: ProviderBalance(),
                providerBalanceMessage = state.providerBalanceMessage.value,
                onRefresh = {
                    refreshCurrentProfile(scope, state.consumerProfile, state.consumerProfileStorage, state.locationMessage)
                    refreshProviderBalance(scope, state.consumerProfile, state.providerBalance, state.providerBalanceMessage)
                },
                onOpenProviderOrders = {},
                onOpenFinance = {},
                onWithdrawBalance = {},
                onLogout = {
                    state.consumerProfile.value = state.consumerProfileStorage.logout()
                    state.providerForms.value = emptyList()
                    state.providerBalance.value = null
                },
                referralMessage = state.affiliateError.value
            )
            AppScreen.ConsumerLogin -> ConsumerLoginScreen(padding, state.consumerProfile.value, { state.screen.value = AppScreen.Profile }) { profile ->
                handleAccountLogin(
                    context, scope, state.consumerProfileStorage, state.providerProfileStorage, state.consumerProfile, state.providerForms,
                    state.providerBalance, state.providerBalanceMessage, state.providerCacheStorage, state.backendProviders,
                    state.locationMessage, state.screen, profile
                )
            }
            AppScreen.EditProfile -> ConsumerProfileScreen(padding, state.consumerProfile.value, null, { state.screen.value = AppScreen.Profile }) { profile ->
                saveConsumerProfile(scope, profile, state.consumerProfile, state.consumerProfileStorage, state.locationMessage, state.screen)
            }
            AppScreen.ProviderTerms -> ProviderTermsScreen(padding, { state.screen.value = AppScreen.Profile }) {
                state.screen.value = AppScreen.ProviderEditor(ProviderEditorMode.ProviderProfile)
            }
            is AppScreen.ProviderEditor -> {
                val service = screen.mode == ProviderEditorMode.Service
                ProviderEditorScreen(
                    padding, screen.mode, screen.form, state.consumerProfile.value, state.serviceCategories.value, state.providerForms.value,
                    isSaving = if (service) state.isProviderServiceSaving.value else state.isProviderProfileSaving.value,
                    saveMessage = if (service) state.providerServiceSaveMessage.value else null,
                    onBack = { state.screen.value = if (service) AppScreen.ProviderDashboard else AppScreen.Profile }
                ) { form ->
                    if (service) {
                        state.isProviderServiceSaving.value = true
                        scope.launch {
                            saveProviderService(
                                form, state.consumerProfile, state.providerProfileStorage, state.providerOwnerKey, state.providerCacheStorage, state.providerForms,
                                state.backendProviders, state.locationMessage, state.isProviderServiceSaving, state.providerServiceSaveMessage, state.screen
                            )
                        }
                    } else {
                        state.isProviderProfileSaving.value = true
                        scope.launch {
                            saveProviderProfile(
                                form, state.consumerProfile, state.consumerProfileStorage, context, state.providerPersonalForm, scope, state.providerForms,
                                state.providerProfileStorage, state.providerProfileSaveMessage, state.locationMessage, state.screen, state.isProviderProfileSaving
                            )
                        }
                    }
                }
            }
            AppScreen.ProviderDashboard -> ProviderDashboardScreen(
                padding, state.providerForms.value,
                onBack = { state.screen.value = AppScreen.Profile },
                onRefresh = { refreshMyProviderProfiles(scope, state.consumerProfile, state.providerForms, state.providerProfileStorage) },
                onAddService = { state.screen.value = AppScreen.ProviderEditor(ProviderEditorMode.Service) },
                onEditService = { state.screen.value = AppScreen.ProviderEditor(ProviderEditorMode.Service, it) },
                onDeleteService = {
                    scope.launch {
                        deleteProviderService(
                            it.id, state.consumerProfile, state.locationMessage, scope, state.providerForms, state.providerProfileStorage,
                            state.providerCacheStorage, state.backendProviders
                        )
                    }
                }
            ) { form, active ->
                scope.launch {
                    SetProviderActiveLambda(
                        form, active, state.consumerProfile, state.locationMessage, scope, state.providerForms, state.providerProfileStorage,
                        state.providerCacheStorage, state.backendProviders
                    )()
                }
            }
        }
    }
}
