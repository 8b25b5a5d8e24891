/*
 * Builds the whole UI in one composable: a single remembered AppState holds every shared value,
 * and the AppScreen in state.screen decides what the Scaffold shows. Screen callbacks either write
 * state.screen or launch a coroutine in the composition's scope that calls a backend helper with
 * the states it changes, so results reach every screen through those states. Startup effects load
 * providers, balance, banners, categories and the device location, a second effect turns push
 * events into refreshes, and locationMessage feeds a single snackbar. The private action classes
 * and suspend helpers at the end run one backend call on Dispatchers.IO, then write the results
 * back on the caller's dispatcher.
 */
package com.teldedex.app.ui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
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
import com.teldedex.app.data.PaymentInvoice
import com.teldedex.app.data.ProviderCacheStorage
import com.teldedex.app.data.ProviderProfileStorage
import com.teldedex.app.data.ServiceOrderStorage
import com.teldedex.app.model.ChatConversation
import com.teldedex.app.model.ChatMessage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.OrderComplaintDraft
import com.teldedex.app.model.OrderStatus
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
import com.teldedex.app.ui.screens.OrderFormScreen
import com.teldedex.app.ui.screens.OrdersMode
import com.teldedex.app.ui.screens.OrdersScreen
import com.teldedex.app.ui.screens.ProfileScreen
import com.teldedex.app.ui.screens.ProviderDashboardScreen
import com.teldedex.app.ui.screens.ProviderDetailScreen
import com.teldedex.app.ui.screens.ProviderEditorMode
import com.teldedex.app.ui.screens.ProviderEditorScreen
import com.teldedex.app.ui.screens.ProviderTermsScreen
import com.teldedex.app.ui.screens.ReferralBalanceScreen
import com.teldedex.app.ui.screens.ReferralUsersScreen
import com.teldedex.app.ui.screens.SearchScreen
import com.teldedex.app.ui.screens.SponsorTermsScreen
import com.teldedex.stubs.GoogleSignInStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A screen that the bottom bar leads to. */
private class BottomTab(val label: String, val icon: ImageVector, val screen: AppScreen)

/**
 * The bar shows its tabs in this order, and a screen listed here is one on which the bar appears.
 */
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
    /**
     * Each value below is remembered or derived for this composition; state and the snackbar host
     * survive recomposition but not the composable leaving the tree.
     */
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * Remembered without keys, so the storages are opened and loaded once and not on every
     * recomposition.
     */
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
            // lastLocation gives the last cached fix, which may be null; the listener then does
            // nothing and the saved coordinates stay.
            LocationServices.getFusedLocationProviderClient(context).lastLocation.addOnSuccessListener { location ->
                if (location != null) scope.launch {
                    // Coordinates are published before the place names are looked up, so Home and
                    // Search can use the new fix at once.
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
    /**
     * Only a grant reads the location; a denial leaves the place saved from an earlier run.
     */
    val locationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) readDeviceLocation()
    }
    /**
     * Keyed on Unit, so it runs once while HoreHeroApp stays composed. The refresh helpers get the
     * outer scope, while the launches inside are children of this effect and end with it.
     */
    LaunchedEffect(Unit) {
        refreshProviders(scope, state.providerCacheStorage, state.backendProviders)
        // Home's balance badge, for an account that is still logged in.
        refreshProviderBalance(scope, state.consumerProfile, state.providerBalance, state.providerBalanceMessage)
        // Banners and categories load in parallel with the calls above and don't hold them up.
        launch { loadDashboardBanners(state.dashboardBanners) }
        // A failed category load leaves the list empty, so Search then offers only "Semua".
        launch { runCatching { fetchServiceCategories() }.onSuccess { state.serviceCategories.value = it } }
        // The push token again for an account that is still logged in (it may have changed since).
        if (state.consumerProfile.value.backendToken.isNotBlank()) launch { registerDisplayProfileToken(context, state.consumerProfile.value) }
        // With the permission already granted the fix is read at once; otherwise the system dialog
        // is shown and the launcher's callback reads it after a grant.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            readDeviceLocation()
        } else {
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }
    // Push messages refresh what they concern while the app runs (a collector per event, for the
    // owner key of the current login).
    LaunchedEffect(Unit) {
        // realtimeEvents is a SharedFlow, so collect never returns; that is why it has its own
        // effect and doesn't block the startup work above. Events emitted while no collector runs
        // are not replayed.
        realtimeEvents.collect { event ->
            state.run {
                // Built inside state.run, so providerOwnerKey and the other arguments are the
                // current AppState members at the moment the event arrives.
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
    /**
     * Keyed on the message text: a new text restarts the effect, and a newer message cancels the
     * snackbar of the one before.
     */
    LaunchedEffect(state.locationMessage.value) {
        val message = state.locationMessage.value
        // Cleared only once shown: clearing it re-keys this effect, which would cancel the snackbar.
        if (message.isNotBlank()) {
            // showSnackbar suspends until the snackbar is dismissed or times out, so the clear
            // below waits for that.
            snackbarHostState.showSnackbar(message)
            state.locationMessage.value = ""
        }
    }
    // Back leads to Home; on Home a first press only arms the exit and a second one within two
    // seconds leaves.
    BackHandler {
        // Any screen other than Home goes straight to Home, not to its from screen; the from
        // screens are used only by the screens' own back callbacks.
        if (state.screen.value != AppScreen.Home) {
            state.screen.value = AppScreen.Home
        } else if (state.backToExitArmed.value) {
            (context as? Activity)?.finish()
        } else {
            // Arming also shows a hint through the snackbar, which tells the user a second press
            // leaves.
            state.backToExitArmed.value = true
            state.locationMessage.value = "Tekan kembali sekali lagi untuk keluar."
            // The delay runs in the root scope, not in the handler, so the handler returns at once
            // and the flag is cleared later.
            scope.launch { clearBackToExitArmedAfterDelay(state.backToExitArmed) }
        }
    }

    /**
     * The snackbar host and the bottom bar are shared by all screens; each branch below gets
     * padding to stay clear of the bar.
     */
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        bottomBar = {
            // The bar shows on the screens it leads to.
            if (bottomTabs.any { it.screen == state.screen.value }) {
                // A tab click only sets state.screen; the when below then shows that screen, and
                // the tab's selected state follows from the same value.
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
            // totalAvailableBalance adds the withdrawable and the referral balances, or is 0 with
            // no balance loaded: 50,000 plus 10,000 shows 60,000. Home gets the filter states
            // themselves, so its changes stay in AppState while the user moves between screens.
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
            // Search's categories start with "Semua", the no-filter choice, then the backend
            // names. Providers opened from here carry Search as their from screen, so back on the
            // detail page returns to Search.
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
            }, onOrder = { state.screen.value = AppScreen.OrderForm(it, screen) }) { state.screen.value = screen.from }
            // Each time the inbox is entered this branch is composed anew, so the effect below
            // runs again and reloads the conversations.
            AppScreen.ChatInbox -> {
                LaunchedEffect(Unit) {
                    // Gets the same chat states that the chat screen and the event collector use,
                    // so all three see one conversation list.
                    refreshChatInbox(scope, state.consumerProfile, state.chatConversations, state.chatMessages, state.chatError, state.isChatLoading, state.knownChatMessageIds, context)
                }
                // A blank chatError is passed as null, which the inbox takes as no error.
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
                onAnswerComplaint = { id, response, refundAccount -> state.answerComplaint(scope, id, response, refundAccount) },
                onOrder = { state.screen.value = AppScreen.OrderForm(it, screen, screen.conversation.id) }
            ) { state.screen.value = screen.from }
            // A saved order shows in the orders, and its invoice opens for payment.
            is AppScreen.OrderForm -> OrderFormScreen(
                padding, screen.provider, screen.conversationId, state.consumerProfile.value, state.userLatitude.value,
                state.userLongitude.value, { state.screen.value = screen.from }
            ) { order, onResult ->
                state.run {
                    // The save runs in the root scope, which outlives the form, so the switch to
                    // Orders below doesn't cancel it.
                    scope.launch {
                        // The states passed here are AppState members through state.run, so the
                        // save updates the shared order and provider lists directly.
                        saveServiceOrder(order, consumerProfile, { result ->
                            result.onSuccess { saved ->
                                state.screen.value = AppScreen.Orders
                                // The invoice is created for the saved order and not the form's
                                // draft, in its own coroutine so the save's result reaches
                                // onResult first.
                                scope.launch { openPaymentInvoice(saved, consumerProfile, context, scope, serviceOrderStorage, orders, locationMessage) }
                            }
                            // Called for success and failure alike, after any screen switch.
                            onResult(result)
                        }, scope, serviceOrderStorage, orders, providerForms, providerOrders, pendingApprovalOrder, providerProfileStorage,
                            providerOwnerKey, providerBalance, providerBalanceMessage, locationMessage)
                    }
                }
            }
            // partnerRoles is a two-entry list: the provider role first, the sponsor role second,
            // each true when its status text isn't blank. Logout replaces the profile with what
            // the storage's logout returns and clears the provider forms and the balance.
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
                            // Runs once the account picker hands back an ID token; emailSignIn
                            // gets the same storages and states that handleAccountLogin receives,
                            // minus the profile it still has to obtain.
                            emailSignIn(
                                idToken, context, scope, state.consumerProfileStorage, state.providerProfileStorage, state.consumerProfile,
                                state.providerForms, state.providerBalance, state.providerBalanceMessage, state.providerCacheStorage,
                                state.backendProviders, state.locationMessage, state.screen
                            )
                        }
                    }
                },
                onEditConsumerProfile = { state.screen.value = AppScreen.EditProfile },
                onOpenReferralBalance = { state.screen.value = AppScreen.ReferralBalance },
                onOpenReferralUsers = { state.screen.value = AppScreen.ReferralUsers },
                onOpenProviderTerms = { state.screen.value = AppScreen.ProviderTerms },
                onOpenSponsorTerms = { state.screen.value = AppScreen.SponsorTerms },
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
            // Back returns to Profile; a finished login goes through handleAccountLogin, which
            // also moves to Profile.
            AppScreen.ConsumerLogin -> ConsumerLoginScreen(padding, state.consumerProfile.value, { state.screen.value = AppScreen.Profile }) { profile ->
                handleAccountLogin(
                    context, scope, state.consumerProfileStorage, state.providerProfileStorage, state.consumerProfile, state.providerForms,
                    state.providerBalance, state.providerBalanceMessage, state.providerCacheStorage, state.backendProviders,
                    state.locationMessage, state.screen, profile
                )
            }
            // No extra data is passed as the third argument; saving goes through
            // saveConsumerProfile, which gets the screen state as well.
            AppScreen.EditProfile -> ConsumerProfileScreen(padding, state.consumerProfile.value, null, { state.screen.value = AppScreen.Profile }) { profile ->
                saveConsumerProfile(scope, profile, state.consumerProfile, state.consumerProfileStorage, state.locationMessage, state.screen)
            }
            // Both order screens share this branch, so it stays composed when the user moves
            // between them; isProviderOrders picks the list, the mode and the refresh.
            AppScreen.Orders, AppScreen.ProviderOrders -> state.run {
                val isProviderOrders = screen == AppScreen.ProviderOrders
                // Keyed on isProviderOrders, so a move between the two order screens restarts the
                // effect and loads the matching list.
                LaunchedEffect(isProviderOrders) {
                    if (isProviderOrders) {
                        refreshProviderOrders(
                            scope, consumerProfile, serviceOrderStorage, providerForms, orders, providerOrders,
                            pendingApprovalOrder, providerProfileStorage, providerOwnerKey, providerBalance, providerBalanceMessage
                        )
                    } else refreshConsumerOrders(scope, consumerProfile, serviceOrderStorage, orders)
                }
                // The same OrdersScreen serves both sides; only the list and the mode differ,
                // while all callbacks are the same.
                OrdersScreen(
                    padding, if (isProviderOrders) providerOrders.value else orders.value, if (isProviderOrders) OrdersMode.PROVIDER else OrdersMode.CONSUMER,
                    onBack = { state.screen.value = AppScreen.Home },
                    onUpdateOrder = { order ->
                        scope.launch {
                            // Sends the changed order and updates both order lists, forms and
                            // balance through the states it is given.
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
                            // Gets both order lists and the balance states because a verified OTP
                            // can change the order and the provider's money.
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
                                // Reached only when the id is in the consumer list, so an id found
                                // only among provider orders does nothing. The action is built per
                                // click and invoked at once.
                                CancelOrderAction(order, consumerProfile, serviceOrderStorage, orders, id, providerOrders, locationMessage)()
                            }
                        }
                    },
                    onOpenChat = { order -> openChat(screen) { loadOrderChat(order, consumerProfile) } },
                    onOpenSupportChat = { order -> openChat(screen) { loadSupportOrderChat(order, consumerProfile) } },
                    providerBalance = providerBalance.value ?: ProviderBalance(),
                    providerBalanceMessage = providerBalanceMessage.value,
                    onWithdraw = WithdrawProviderBalanceAction(scope, consumerProfile, providerBalance, providerBalanceMessage),
                    onSubmitComplaint = { order, draft, onResult ->
                        scope.launch {
                            // A complaint can touch orders, provider data and chats, so this call
                            // gets the states of all three.
                            submitComplaint(
                                order, draft, consumerProfile, onResult, locationMessage, scope, serviceOrderStorage, orders, providerForms,
                                providerOrders, pendingApprovalOrder, providerProfileStorage, providerOwnerKey, providerBalance,
                                providerBalanceMessage, chatConversations, chatMessages, chatError, isChatLoading, knownChatMessageIds, context
                            )
                        }
                    }
                )
            }
            // Accepting the terms opens the editor for the provider data with no form, i.e. an
            // empty one.
            AppScreen.ProviderTerms -> ProviderTermsScreen(padding, { state.screen.value = AppScreen.Profile }) {
                state.screen.value = AppScreen.ProviderEditor(ProviderEditorMode.ProviderProfile)
            }
            // Accepting the terms opens the sponsor registration editor with no form.
            AppScreen.SponsorTerms -> SponsorTermsScreen(padding, { state.screen.value = AppScreen.Profile }) {
                state.screen.value = AppScreen.ProviderEditor(ProviderEditorMode.SponsorRegistration)
            }
            // The screen gets only the current profile; back returns to Profile.
            AppScreen.ReferralBalance -> ReferralBalanceScreen(padding, state.consumerProfile.value) { state.screen.value = AppScreen.Profile }
            AppScreen.ReferralUsers -> state.run {
                // Keyed on Unit in this branch, so the affiliate data reloads each time the screen
                // is entered.
                LaunchedEffect(Unit) { refreshAffiliate(scope, consumerProfile, affiliateSummary, isAffiliateLoading, affiliateError) }
                ReferralUsersScreen(padding, consumerProfile.value.backendToken, affiliateSummary.value, isAffiliateLoading.value, affiliateError.value) {
                    state.screen.value = AppScreen.Profile
                }
            }
            is AppScreen.ProviderEditor -> {
                // Only the Service mode uses the service save flag and message; the other two
                // modes share the profile flag and get no save message.
                val isServiceEditor = screen.mode == ProviderEditorMode.Service
                ProviderEditorScreen(
                    padding, screen.mode, screen.form, state.consumerProfile.value, state.serviceCategories.value, state.providerForms.value,
                    isSaving = if (isServiceEditor) state.isProviderServiceSaving.value else state.isProviderProfileSaving.value,
                    saveMessage = if (isServiceEditor) state.providerServiceSaveMessage.value else null,
                    onBack = { state.screen.value = if (isServiceEditor) AppScreen.ProviderDashboard else AppScreen.Profile }
                ) { form ->
                    if (isServiceEditor) {
                        // Set before the launch, so the editor shows the save as running at once;
                        // saveProviderService gets the flag with the message state.
                        state.isProviderServiceSaving.value = true
                        scope.launch {
                            saveProviderService(
                                form, state.consumerProfile, state.providerProfileStorage, state.providerOwnerKey, state.providerCacheStorage, state.providerForms,
                                state.backendProviders, state.locationMessage, state.isProviderServiceSaving, state.providerServiceSaveMessage, state.screen
                            )
                        }
                    } else if (screen.mode == ProviderEditorMode.SponsorRegistration) {
                        // Sponsor registration sets no saving flag, so the editor shows no running
                        // save for it.
                        scope.launch {
                            registerSponsor(
                                form, state.consumerProfile, state.consumerProfileStorage, state.providerPersonalForm, state.locationMessage, state.screen
                            )
                        }
                    } else {
                        // Set before the launch, as for the service save; saveProviderProfile gets
                        // the flag as its last argument.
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
            // Back goes to Profile; adding and editing open the Service editor, whose back returns
            // to this dashboard.
            AppScreen.ProviderDashboard -> ProviderDashboardScreen(
                padding, state.providerForms.value,
                onBack = { state.screen.value = AppScreen.Profile },
                onRefresh = { refreshMyProviderProfiles(scope, state.consumerProfile, state.providerForms, state.providerProfileStorage) },
                onAddService = { state.screen.value = AppScreen.ProviderEditor(ProviderEditorMode.Service) },
                onEditService = { state.screen.value = AppScreen.ProviderEditor(ProviderEditorMode.Service, it) },
                onDeleteService = {
                    scope.launch {
                        // Deletes by id, then the helper gets the forms, their storage and the
                        // provider cache to update.
                        deleteProviderService(
                            it.id, state.consumerProfile, state.locationMessage, scope, state.providerForms, state.providerProfileStorage,
                            state.providerCacheStorage, state.backendProviders
                        )
                    }
                }
            ) { form, active ->
                scope.launch {
                    // Built per toggle and invoked at once in the launched coroutine.
                    SetProviderActiveAction(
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
private class CancelOrderAction(
    private val order: ServiceOrder,
    private val consumerProfile: MutableState<ConsumerProfile>,
    private val serviceOrderStorage: ServiceOrderStorage,
    private val orders: MutableState<List<ServiceOrder>>,
    private val orderId: String,
    private val providerOrders: MutableState<List<ServiceOrder>>,
    private val locationMessage: MutableState<String>
) {
    /**
     * Runs in the caller's coroutine; only the backend call moves to IO.
     */
    suspend operator fun invoke() {
        runCatching {
            withContext(Dispatchers.IO) {
                // Every cancellation from this action sends the same fixed reason text.
                BackendApi.cancelOrder(
                    order,
                    consumerProfile.value.backendToken,
                    "Dibatalkan pelanggan sebelum bukti tugas masuk."
                )
            }
        }.onSuccess {
            // Removing the order from both lists updates both order screens without a reload.
            orders.value = orders.value.filterNot { it.id == orderId }
            providerOrders.value = providerOrders.value.filterNot { it.id == orderId }
            // Only the consumer order list is persisted. The removal from providerOrders stays in
            // memory.
            serviceOrderStorage.save(orders.value)
            // Shown through the root's snackbar.
            locationMessage.value = "Pesanan berhasil dibatalkan."
        }.onFailure {
            // Shows the exception's own message, or the fixed text when it has none.
            locationMessage.value = it.message ?: "Pesanan gagal dibatalkan."
        }
    }
}

/**
 * Implements () -> Unit, so an instance can be passed straight as onWithdrawBalance or onWithdraw.
 * Each recomposition of those screens builds a new one with the current states.
 */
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
    // Read before the launch: with no balance loaded it sends 0, and only availableBalance is
    // sent, so 75,000 available plus 10,000 referral sends 75,000.
    val amount = providerBalance.value?.availableBalance ?: 0L
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) { BackendApi.withdrawProviderBalance(consumerProfile.value.backendToken, amount) }
        }.onSuccess {
            // The backend's reply text becomes the shown balance message.
            providerBalanceMessage.value = it
            // The reload runs only after a success, so the shown balance follows the backend after
            // the withdrawal.
            refreshProviderBalance(scope, consumerProfile, providerBalance, providerBalanceMessage)
        }.onFailure { providerBalanceMessage.value = it.message ?: "Tarik dana gagal." }
    }
}

/**
 * Sends one service's active flag to the backend, then reloads the data that depends on it.
 */
private class SetProviderActiveAction(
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
    /**
     * Runs in the caller's coroutine; the state writes below happen back on its dispatcher.
     */
    suspend operator fun invoke() {
        runCatching {
            withContext(Dispatchers.IO) {
                // The backend update runs on the IO dispatcher. Any exception it throws goes to
                // the failure branch below.
                UpdateProviderActiveAction(updatedForm, isActive, consumerProfile)()
            }
        }.onSuccess {
            // The message tells which way the flag went, so it is chosen by isActive and not by
            // the form.
            locationMessage.value = if (isActive) {
                "Layanan diaktifkan dan tersimpan ke database."
            } else {
                "Layanan dinonaktifkan dan tersimpan ke database."
            }
            // These refreshes run only after the message is set, and both get the shared scope.
            refreshMyProviderProfiles(scope, consumerProfile, providerForms, providerProfileStorage)
            // The public provider list is reloaded too, so Home and Search reflect the service
            // being switched on or off.
            refreshProviders(scope, providerCacheStorage, backendProviders)
        }.onFailure {
            locationMessage.value = it.message ?: "Status layanan gagal tersimpan ke database."
            // On failure only the user's own profiles are reloaded. The backend provider list is
            // refreshed only after a successful update.
            refreshMyProviderProfiles(scope, consumerProfile, providerForms, providerProfileStorage)
        }
    }
}

/**
 * Gives the order the backend returns, or a local copy when it returns null.
 */
private suspend fun submitWorkOtp(
    order: ServiceOrder,
    purpose: String,
    otp: String,
    consumerProfile: MutableState<ConsumerProfile>
): ServiceOrder {
    // Without an order from the backend, the local copy is updated instead.
    return BackendApi.verifyOrderWorkOtp(order.id, purpose, otp, consumerProfile.value.backendToken)
        ?: if (purpose == "start_work") {
        // The start time is milliseconds since the epoch, stored as text.
        order.copy(
            workStartedAt = System.currentTimeMillis().toString()
        )
    } else {
        // Any purpose other than "start_work" takes this branch and marks the order done by the
        // provider.
        order.copy(
            workFinishedAt = System.currentTimeMillis().toString(),
            status = OrderStatus.PROVIDER_DONE
        )
    }
}

/**
 * Submits the OTP for the given purpose. On success it swaps the returned order into
 * providerOrders by id, refreshes order lists and balance, then reports. On failure it only sets
 * locationMessage and reports the error.
 */
private suspend fun verifyWorkOtp(
    order: ServiceOrder,
    purpose: String,
    otp: String,
    consumerProfile: MutableState<ConsumerProfile>,
    onResult: (Result<ServiceOrder>) -> Unit,
    providerOrders: MutableState<List<ServiceOrder>>,
    scope: CoroutineScope,
    serviceOrderStorage: ServiceOrderStorage,
    orders: MutableState<List<ServiceOrder>>,
    providerForms: MutableState<List<ProviderProfileForm>>,
    pendingApprovalOrder: MutableState<ServiceOrder?>,
    providerProfileStorage: ProviderProfileStorage,
    providerOwnerKey: String,
    providerBalance: MutableState<ProviderBalance?>,
    providerBalanceMessage: MutableState<String>,
    locationMessage: MutableState<String>,
) {
    // runCatching turns any failure of the call, including on IO, into a Result instead of
    // cancelling the caller.
    val result = runCatching {
        // The network call runs on the IO dispatcher. The state writes below run back on the
        // caller's dispatcher once withContext returns.
        withContext(Dispatchers.IO) {
            // Moved to IO because submitWorkOtp makes a network call and may not return at once.
            submitWorkOtp(order, purpose, otp, consumerProfile)
        }
    }
    // Entries whose id does not match are left as they are. If no entry matches, the list is
    // unchanged.
    result.onSuccess { updated ->
        providerOrders.value = providerOrders.value.map { item ->
            if (item.id == updated.id) updated else item
        }
        // The three reloads follow the local swap, so the lists match the backend even when the
        // swap found no entry.
        refreshConsumerOrders(scope, consumerProfile, serviceOrderStorage, orders)
        refreshProviderOrders(scope, consumerProfile, serviceOrderStorage, providerForms, orders, providerOrders, pendingApprovalOrder, providerProfileStorage, providerOwnerKey, providerBalance, providerBalanceMessage)
        refreshProviderBalance(scope, consumerProfile, providerBalance, providerBalanceMessage)
        // onResult comes after the refreshes are started, not after they finish.
        onResult(Result.success(updated))
    }.onFailure { error ->
        locationMessage.value = error.message ?: "Verifikasi OTP kerja gagal."
        // The error is both shown and passed on, so the caller can react to it too.
        onResult(Result.failure(error))
    }
}

private suspend fun sendWorkOtp(
    purpose: String,
    order: ServiceOrder,
    consumerProfile: MutableState<ConsumerProfile>,
    onResult: (Result<String>) -> Unit,
    locationMessage: MutableState<String>
) {
    // Both calls run in one IO block, so a failure in either one reaches the failure branch below.
    runCatching {
        withContext(Dispatchers.IO) {
            // For finish_work the order is saved first, so its current fields reach the backend
            // before the OTP is sent; a failed save means no OTP is sent.
            if (purpose == "finish_work") {
                BackendApi.updateOrder(order, consumerProfile.value.backendToken)
            }
            BackendApi.sendOrderWorkOtp(order.id, purpose, consumerProfile.value.backendToken)
        }
    }.onSuccess { message ->
        onResult(Result.success(message))
    }.onFailure { error ->
        locationMessage.value = error.message ?: "OTP kerja gagal dikirim."
        // On failure the message is shown and the error is passed on; on success nothing is shown
        // here.
        onResult(Result.failure(error))
    }
}

/**
 * With no runCatching or withContext here, errors propagate to the caller and the request runs on
 * the caller's dispatcher.
 */
private suspend fun submitComplaintIo(
    order: ServiceOrder,
    draft: OrderComplaintDraft,
    consumerProfile: MutableState<ConsumerProfile>
): String {
    return BackendApi.submitOrderComplaint(
        order.id,
        draft,
        consumerProfile.value.backendToken
    )
}

/**
 * Submits the complaint off the main thread, then updates shared UI state. Any exception becomes a
 * failure result and is not rethrown, so callers handle both outcomes through onResult.
 */
private suspend fun submitComplaint(
    order: ServiceOrder,
    draft: OrderComplaintDraft,
    consumerProfile: MutableState<ConsumerProfile>,
    onResult: (Result<String>) -> Unit,
    locationMessage: MutableState<String>,
    scope: CoroutineScope,
    serviceOrderStorage: ServiceOrderStorage,
    orders: MutableState<List<ServiceOrder>>,
    providerForms: MutableState<List<ProviderProfileForm>>,
    providerOrders: MutableState<List<ServiceOrder>>,
    pendingApprovalOrder: MutableState<ServiceOrder?>,
    providerProfileStorage: ProviderProfileStorage,
    providerOwnerKey: String,
    providerBalance: MutableState<ProviderBalance?>,
    providerBalanceMessage: MutableState<String>,
    chatConversations: MutableState<List<ChatConversation>>,
    chatMessages: MutableState<List<ChatMessage>>,
    chatError: MutableState<String>,
    isChatLoading: MutableState<Boolean>,
    knownChatMessageIds: MutableState<Map<String, Long>>,
    context: Context
) {
    runCatching {
        // Only the submission runs on Dispatchers.IO. Both result branches run back on the
        // caller's dispatcher, where the MutableState writes happen.
        withContext(Dispatchers.IO) {
            submitComplaintIo(
                order = order,
                draft = draft,
                consumerProfile = consumerProfile
            )
        }
    }.onSuccess { message ->
        locationMessage.value = message
        // The three refreshes run only on success, so a failed submission leaves orders, provider
        // data and chat as they were.
        refreshConsumerOrders(
            scope = scope,
            consumerProfile = consumerProfile,
            serviceOrderStorage = serviceOrderStorage,
            orders = orders
        )
        refreshProviderOrders(
            scope = scope,
            consumerProfile = consumerProfile,
            serviceOrderStorage = serviceOrderStorage,
            providerForms = providerForms,
            orders = orders,
            providerOrders = providerOrders,
            pendingApprovalOrder = pendingApprovalOrder,
            providerProfileStorage = providerProfileStorage,
            providerOwnerKey = providerOwnerKey,
            providerBalance = providerBalance,
            providerBalanceMessage = providerBalanceMessage
        )
        refreshChatInbox(
            scope = scope,
            consumerProfile = consumerProfile,
            chatConversations = chatConversations,
            chatMessages = chatMessages,
            chatError = chatError,
            isChatLoading = isChatLoading,
            knownChatMessageIds = knownChatMessageIds,
            context = context
        )
        // onResult comes after the status message is set and the refreshes are called, on either
        // path, once per submission.
        onResult(Result.success(message))
    }.onFailure { error ->
        locationMessage.value = error.message ?: "Pengajuan kendala gagal dikirim."
        onResult(Result.failure(error))
    }
}

/**
 * Uploads one completion photo off the main thread. The returned URL or the error is handed to
 * onResult.
 */
private suspend fun CoroutineScope.submitCompletionPhoto(
    order: ServiceOrder,
    index: Int,
    dataUrl: String,
    consumerProfile: MutableState<ConsumerProfile>,
    onResult: (Result<String>) -> Unit,
    locationMessage: MutableState<String>,
) {
    // The upload runs on IO; its result holds the photo URL or the error.
    val result = runCatching {
        withContext(Dispatchers.IO) {
            uploadCompletionPhoto(order, index, dataUrl, consumerProfile)
        }
    }
    // index is passed through unchanged; the caller gets the returned URL as the success value.
    result.onSuccess { photoUrl -> onResult(Result.success(photoUrl)) }
    // Exactly one of the two branches runs. Failures are also shown through locationMessage, with
    // a fallback text.
    result.onFailure { error ->
        locationMessage.value = error.message ?: "Upload foto hasil pekerjaan gagal."
        onResult(Result.failure(error))
    }
}

/**
 * Creates a payment invoice for the order on IO; on success it reloads the consumer orders and
 * opens the invoice page.
 */
private suspend fun CoroutineScope.openPaymentInvoice(
    order: ServiceOrder,
    consumerProfile: MutableState<ConsumerProfile>,
    context: Context,
    scope: CoroutineScope,
    storage: ServiceOrderStorage,
    orders: MutableState<List<ServiceOrder>>,
    locationMessage: MutableState<String>
) {
    runCatching {
        withContext(Dispatchers.IO) {
            // Only the invoice's creation runs on IO; the reload and the activity start run back
            // on the caller's dispatcher.
            BackendApi.createPaymentInvoice(order.id, consumerProfile.value.backendToken)
        }
    }.onSuccess { invoice: PaymentInvoice ->
        refreshConsumerOrders(scope, consumerProfile, storage, orders)
        // A blank URL opens nothing, while the order reload above still runs.
        if (invoice.invoiceUrl.isNotBlank()) {
            // ACTION_VIEW lets the system choose an app, usually a browser, to show the invoice
            // URL.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(invoice.invoiceUrl)))
        }
    }.onFailure { error ->
        locationMessage.value = error.message ?: "Pembayaran gagal dibuka."
    }
}
