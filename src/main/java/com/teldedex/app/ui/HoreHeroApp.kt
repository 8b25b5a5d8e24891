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
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.ProviderCacheStorage
import com.teldedex.app.data.ProviderProfileStorage
import com.teldedex.app.data.ServiceOrderStorage
import com.teldedex.app.model.ChatMessage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderBalance
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.model.ServiceOrder
import com.teldedex.app.model.ServiceProvider
import com.teldedex.app.notifications.realtimeEvents
import com.teldedex.app.ui.screens.ChatInboxScreen
import com.teldedex.app.ui.screens.ChatScreen
import com.teldedex.app.ui.screens.ConsumerLoginScreen
import com.teldedex.app.ui.screens.ConsumerProfileScreen
import com.teldedex.app.ui.screens.HomeScreen
import com.teldedex.app.ui.screens.OrdersMode
import com.teldedex.app.ui.screens.OrdersScreen
import com.teldedex.app.ui.screens.ProfileScreen
import com.teldedex.app.ui.screens.ProviderDashboardScreen
import com.teldedex.app.ui.screens.ProviderDetailScreen
import com.teldedex.app.ui.screens.ProviderEditorMode
import com.teldedex.app.ui.screens.ProviderEditorScreen
import com.teldedex.app.ui.screens.ProviderTermsScreen
import com.teldedex.app.ui.screens.SearchScreen
import com.teldedex.stubs.GoogleSignInStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A screen that the bottom bar leads to. */
private class BottomTab(val label: String, val icon: ImageVector, val screen: AppScreen)

private val bottomTabs = listOf(
    BottomTab("Beranda", Icons.Default.Home, AppScreen.Home),
    BottomTab("Chat", Icons.AutoMirrored.Filled.Chat, AppScreen.ChatInbox),
    BottomTab("Pesanan", Icons.Default.Receipt, AppScreen.Orders),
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
    // Opens the chat that load starts or finds (a first chat, an order's chat) and shows it.
    fun openChat(from: AppScreen, load: suspend () -> Pair<String, List<ChatMessage>>) = openLoadedChat(
        scope, state.consumerProfile, state.locationMessage, state.activeConversationId, state.activeChatIsProviderSide,
        state.activeChatIsClosed, state.activeChatIsSupport, state.chatDraft, state.chatMessages, state.screen, from, load
    )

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
        // Home's balance badge, for an account that is still logged in.
        refreshProviderBalance(scope, state.consumerProfile, state.providerBalance, state.providerBalanceMessage)
        launch { loadDashboardBanners(state.dashboardBanners) }
        launch { runCatching { fetchServiceCategories() }.onSuccess { state.serviceCategories.value = it } }
        // The push token again for an account that is still logged in (it may have changed since).
        if (state.consumerProfile.value.backendToken.isNotBlank()) launch { registerDisplayProfileToken(context, state.consumerProfile.value) }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            readDeviceLocation()
        } else {
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }
    // Push messages refresh what they concern while the app runs (a collector per event, for the
    // owner key of the current login).
    LaunchedEffect(Unit) {
        realtimeEvents.collect { event ->
            state.run {
                RealtimeEventCollector(
                    context, consumerProfile, scope, chatError, isChatLoading, chatConversations, activeConversationId,
                    activeChatIsProviderSide, activeChatIsClosed, activeChatIsSupport, chatDraft, screen, pendingOfferMessages,
                    chatMessages, knownChatMessageIds, serviceOrderStorage, providerForms, orders, providerOrders, pendingApprovalOrder,
                    providerProfileStorage, providerOwnerKey, providerBalance, providerBalanceMessage, providerCacheStorage,
                    backendProviders, affiliateSummary, isAffiliateLoading, affiliateError
                ).emit(event)
            }
        }
    }
    LaunchedEffect(state.locationMessage.value) {
        val message = state.locationMessage.value
        // Cleared only once shown: clearing it re-keys this effect, which would cancel the snackbar.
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
                onOpenFinance = { state.screen.value = AppScreen.ProviderOrders },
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
            is AppScreen.ProviderDetail -> ProviderDetailScreen(padding, screen.provider, onStartChat = { message ->
                openChat(screen) { openChatResult(screen.provider, message, state.consumerProfile) }
            }) { state.screen.value = screen.from }
            AppScreen.ChatInbox -> {
                LaunchedEffect(Unit) {
                    refreshChatInbox(scope, state.consumerProfile, state.chatConversations, state.chatMessages, state.chatError, state.isChatLoading, state.knownChatMessageIds, context)
                }
                ChatInboxScreen(
                    padding, state.chatConversations.value, state.isChatLoading.value, state.chatError.value.ifBlank { null },
                    onBack = { state.screen.value = AppScreen.Home },
                    onOpenConversation = {
                        openConversation(
                            scope, it, state.consumerProfile, state.activeConversationId, state.activeChatIsProviderSide, state.activeChatIsClosed,
                            state.activeChatIsSupport, state.chatDraft, state.screen, state.pendingOfferMessages, state.chatMessages, state.chatError
                        )
                    },
                    onDeleteConversation = { deleteConversation(scope, it, state.consumerProfile, state.chatConversations, state.chatError) }
                )
            }
            is AppScreen.Chat -> ChatScreen(
                padding, screen.conversation, state.backendProviders.value, state.userLatitude.value, state.userLongitude.value,
                state.consumerProfile, state.activeConversationId, state.activeChatIsSupport, state.chatMessages,
                state.pendingOfferMessages, state.chatError, state.chatDraft,
                onAnswerComplaint = { id, response, refundAccount -> state.answerComplaint(scope, id, response, refundAccount) }
            ) { state.screen.value = screen.from }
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
                onOpenProviderOrders = { state.screen.value = AppScreen.ProviderOrders },
                onOpenFinance = { state.screen.value = AppScreen.ProviderOrders },
                onWithdrawBalance = WithdrawProviderBalanceAction(scope, state.consumerProfile, state.providerBalance, state.providerBalanceMessage),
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
            AppScreen.Orders, AppScreen.ProviderOrders -> state.run {
                val provider = screen == AppScreen.ProviderOrders
                LaunchedEffect(provider) {
                    if (provider) {
                        refreshProviderOrders(
                            scope, consumerProfile, serviceOrderStorage, providerForms, orders, providerOrders,
                            pendingApprovalOrder, providerProfileStorage, providerOwnerKey, providerBalance, providerBalanceMessage
                        )
                    } else refreshConsumerOrders(scope, consumerProfile, serviceOrderStorage, orders)
                }
                OrdersScreen(
                    padding, if (provider) providerOrders.value else orders.value, if (provider) OrdersMode.PROVIDER else OrdersMode.CONSUMER,
                    onBack = { state.screen.value = AppScreen.Home },
                    onUpdateOrder = { order ->
                        scope.launch {
                            updateServiceOrder(
                                order, consumerProfile, scope, serviceOrderStorage, orders, providerForms, providerOrders,
                                pendingApprovalOrder, providerProfileStorage, providerOwnerKey, providerBalance, providerBalanceMessage,
                                locationMessage
                            )
                        }
                    },
                    onPayOrder = { order ->
                        scope.launch { openPaymentInvoice(order, consumerProfile, context, scope, serviceOrderStorage, orders, locationMessage) }
                    },
                    onSendOrderWorkOtp = { order, purpose, onResult ->
                        scope.launch { sendWorkOtp(purpose, order, consumerProfile, onResult, locationMessage) }
                    },
                    onVerifyOrderWorkOtp = { order, purpose, otp, onResult ->
                        scope.launch {
                            verifyWorkOtp(
                                order, purpose, otp, consumerProfile, onResult, providerOrders, scope, serviceOrderStorage, orders,
                                providerForms, pendingApprovalOrder, providerProfileStorage, providerOwnerKey, providerBalance,
                                providerBalanceMessage, locationMessage
                            )
                        }
                    },
                    onUploadOrderCompletionPhoto = { order, dataUrl, index, onResult ->
                        scope.launch { submitCompletionPhoto(order, index, dataUrl, consumerProfile, onResult, locationMessage) }
                    },
                    onDeleteOrder = { id ->
                        orders.value.firstOrNull { it.id == id }?.let { order ->
                            scope.launch {
                                CancelOrderLambda(order, consumerProfile, serviceOrderStorage, orders, id, providerOrders, locationMessage)()
                            }
                        }
                    },
                    onOpenChat = { order -> openChat(screen) { loadOrderChat(order, consumerProfile) } },
                    providerBalance = providerBalance.value ?: ProviderBalance(),
                    providerBalanceMessage = providerBalanceMessage.value,
                    onWithdraw = WithdrawProviderBalanceAction(scope, consumerProfile, providerBalance, providerBalanceMessage),
                    onSubmitComplaint = { order, draft, onResult ->
                        scope.launch {
                            submitComplaint(
                                order, draft, consumerProfile, onResult, locationMessage, scope, serviceOrderStorage, orders, providerForms,
                                providerOrders, pendingApprovalOrder, providerProfileStorage, providerOwnerKey, providerBalance,
                                providerBalanceMessage, chatConversations, chatMessages, chatError, isChatLoading, knownChatMessageIds, context
                            )
                        }
                    }
                )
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

/**
 * Local state changes only after the backend accepts the cancellation. On failure, both lists keep
 * the order.
 */
private class CancelOrderLambda(
    private val order: ServiceOrder,
    private val consumerProfile: MutableState<ConsumerProfile>,
    private val serviceOrderStorage: ServiceOrderStorage,
    private val orders: MutableState<List<ServiceOrder>>,
    private val orderId: String,
    private val providerOrders: MutableState<List<ServiceOrder>>,
    private val locationMessage: MutableState<String>
) {
    suspend operator fun invoke() {
        runCatching {
            withContext(Dispatchers.IO) {
                BackendApi.cancelOrder(
                    order,
                    consumerProfile.value.backendToken,
                    "Dibatalkan pelanggan sebelum bukti tugas masuk."
                )
            }
        }.onSuccess {
            orders.value = orders.value.filterNot { it.id == orderId }
            providerOrders.value = providerOrders.value.filterNot { it.id == orderId }
            // Only the consumer order list is persisted. The removal from providerOrders stays in
            // memory.
            serviceOrderStorage.save(orders.value)
            locationMessage.value = "Pesanan berhasil dibatalkan."
        }.onFailure {
            // Shows the exception's own message, or the fixed text when it has none.
            locationMessage.value = it.message ?: "Pesanan gagal dibatalkan."
        }
    }
}

private class WithdrawProviderBalanceAction(
    private val scope: CoroutineScope,
    private val consumerProfile: MutableState<ConsumerProfile>,
    private val providerBalance: MutableState<ProviderBalance?>,
    private val providerBalanceMessage: MutableState<String>
) : () -> Unit {
    /**
     * Adapts withdrawProviderBalance to a no-argument callback, using the scope and state captured
     * at construction.
     */
    override fun invoke() {
        withdrawProviderBalance(scope, consumerProfile, providerBalance, providerBalanceMessage)
    }
}

/**
 * Withdraws the whole available provider balance, then reloads the balance. The backend's answer,
 * or why it refused, lands in providerBalanceMessage.
 */
fun withdrawProviderBalance(
    scope: CoroutineScope,
    consumerProfile: MutableState<ConsumerProfile>,
    providerBalance: MutableState<ProviderBalance?>,
    providerBalanceMessage: MutableState<String>
) {
    val amount = providerBalance.value?.availableBalance ?: 0L
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) { BackendApi.withdrawProviderBalance(consumerProfile.value.backendToken, amount) }
        }.onSuccess {
            providerBalanceMessage.value = it
            refreshProviderBalance(scope, consumerProfile, providerBalance, providerBalanceMessage)
        }.onFailure { providerBalanceMessage.value = it.message ?: "Tarik dana gagal." }
    }
}

private class SetProviderActiveLambda(
    private val updatedForm: ProviderProfileForm,
    private val isActive: Boolean,
    private val consumerProfile: MutableState<ConsumerProfile>,
    private val locationMessage: MutableState<String>,
    private val scope: CoroutineScope,
    private val providerForms: MutableState<List<ProviderProfileForm>>,
    private val providerProfileStorage: ProviderProfileStorage,
    private val providerCacheStorage: ProviderCacheStorage,
    private val backendProviders: MutableState<List<ServiceProvider>>
) {
    suspend operator fun invoke() {
        runCatching {
            withContext(Dispatchers.IO) {
                // The backend update runs on the IO dispatcher. Any exception it throws goes to
                // the failure branch below.
                UpdateProviderActiveLambda(updatedForm, isActive, consumerProfile).invoke()
            }
        }.onSuccess {
            locationMessage.value = if (isActive) {
                "Layanan diaktifkan dan tersimpan ke database."
            } else {
                "Layanan dinonaktifkan dan tersimpan ke database."
            }
            // These refreshes run only after the message is set, and both get the shared scope.
            refreshMyProviderProfiles(scope, consumerProfile, providerForms, providerProfileStorage)
            refreshProviders(scope, providerCacheStorage, backendProviders)
        }.onFailure {
            locationMessage.value = it.message ?: "Status layanan gagal tersimpan ke database."
            // On failure only the user's own profiles are reloaded. The backend provider list is
            // refreshed only after a successful update.
            refreshMyProviderProfiles(scope, consumerProfile, providerForms, providerProfileStorage)
        }
    }
}
