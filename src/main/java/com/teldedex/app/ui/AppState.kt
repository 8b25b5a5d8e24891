/*
 * Holds the app's storages and every state its screens share, with each value's starting point
 * read from storage when the object is built. Stored profiles, cached providers, saved orders and
 * the last saved place are loaded at once. Everything else starts empty, null or false. Screens
 * and helpers change these states in place, so a change reaches every screen that reads them.
 */
package com.teldedex.app.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.teldedex.app.data.AiServiceIntent
import com.teldedex.app.data.ConsumerProfileStorage
import com.teldedex.app.data.HomeBanner
import com.teldedex.app.data.ProviderCacheStorage
import com.teldedex.app.data.ProviderProfileStorage
import com.teldedex.app.data.ServiceCategory
import com.teldedex.app.data.ServiceOrderStorage
import com.teldedex.app.model.AffiliateSummary
import com.teldedex.app.model.ChatConversation
import com.teldedex.app.model.ChatMessage
import com.teldedex.app.model.ProviderBalance
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.model.ServiceOrder
import com.teldedex.app.model.ServiceProvider

/**
 * The app's storages and the state its screens share, created once by [HoreHeroApp]. The
 * functions in this package take these states as their MutableState parameters.
 */
class AppState(context: Context) {
    val consumerProfileStorage = ConsumerProfileStorage(context)
    val providerProfileStorage = ProviderProfileStorage(context)
    val serviceOrderStorage = ServiceOrderStorage(context)
    val providerCacheStorage = ProviderCacheStorage(context)
    /**
     * Private preferences written by updateRealtimeDashboardLocation; the six place fields at the
     * end start from them.
     */
    val dashboardLocationPrefs = context.getSharedPreferences("dashboard_location", Context.MODE_PRIVATE)

    val screen = mutableStateOf<AppScreen>(AppScreen.Home)
    /**
     * Starts from whatever the profile storage loads, so a stored login is in effect as soon as
     * the app opens.
     */
    val consumerProfile = mutableStateOf(consumerProfileStorage.load())
    // A message for the user, shown once and then cleared.
    val locationMessage = mutableStateOf("")
    /**
     * Set by a first Back press on Home; a second press while it is set finishes the activity.
     */
    val backToExitArmed = mutableStateOf(false)

    /**
     * Starts with the cached list, so Home has providers to show before the backend answers.
     */
    val backendProviders = mutableStateOf<List<ServiceProvider>>(providerCacheStorage.load())
    val dashboardBanners = mutableStateOf<List<HomeBanner>>(emptyList())
    val serviceCategories = mutableStateOf<List<ServiceCategory>>(emptyList())
    val providerBalance = mutableStateOf<ProviderBalance?>(null)
    val providerBalanceMessage = mutableStateOf("")

    // The account's provider services and forms, kept per owner in providerProfileStorage.
    val providerForms = mutableStateOf<List<ProviderProfileForm>>(emptyList())
    /**
     * A form with a blank id until the account's own provider data is loaded.
     */
    val providerPersonalForm = mutableStateOf(ProviderProfileForm(id = ""))
    /**
     * Read anew on each access, so it always follows the profile in consumerProfile, including
     * after a login or logout.
     */
    val providerOwnerKey: String
        get() = consumerProfile.value.storageOwnerKey
    // The provider editor's saves: running flags and their last messages.
    val isProviderProfileSaving = mutableStateOf(false)
    val providerProfileSaveMessage = mutableStateOf("")
    val isProviderServiceSaving = mutableStateOf(false)
    /**
     * null means no message; only the Service editor receives it as its save message.
     */
    val providerServiceSaveMessage = mutableStateOf<String?>(null)

    val orders = mutableStateOf(serviceOrderStorage.load())
    val providerOrders = mutableStateOf<List<ServiceOrder>>(emptyList())
    /**
     * null while no order waits for approval.
     */
    val pendingApprovalOrder = mutableStateOf<ServiceOrder?>(null)

    val chatConversations = mutableStateOf<List<ChatConversation>>(emptyList())
    val chatMessages = mutableStateOf<List<ChatMessage>>(emptyList())
    val pendingOfferMessages = mutableStateOf<List<ChatMessage>>(emptyList())
    val knownChatMessageIds = mutableStateOf<Map<String, Long>>(emptyMap())
    val chatError = mutableStateOf("")
    val isChatLoading = mutableStateOf(false)
    val chatDraft = mutableStateOf("")
    /**
     * The open chat's id, or null when none is open; set together with the three flags below when
     * a chat opens.
     */
    val activeConversationId = mutableStateOf<String?>(null)
    val activeChatIsSupport = mutableStateOf(false)
    val activeChatIsProviderSide = mutableStateOf(false)
    val activeChatIsClosed = mutableStateOf(false)

    val affiliateSummary = mutableStateOf<AffiliateSummary?>(null)
    val isAffiliateLoading = mutableStateOf(false)
    val affiliateError = mutableStateOf("")

    // Home's filters; "Semua" means no filter.
    val query = mutableStateOf("")
    val category = mutableStateOf("Semua")
    val categoryDetail = mutableStateOf("Semua")
    val cityFilter = mutableStateOf("Semua")
    val districtFilter = mutableStateOf("Semua")
    val villageFilter = mutableStateOf("Semua")
    val radius = mutableStateOf("Semua")
    val aiIntent = mutableStateOf<AiServiceIntent?>(null)

    // The device's last known place, as updateRealtimeDashboardLocation saved it.
    val realtimeCityName = mutableStateOf(dashboardLocationPrefs.getString("city_name", "").orEmpty())
    val realtimeDistrictName = mutableStateOf(dashboardLocationPrefs.getString("district_name", "").orEmpty())
    val realtimeVillageName = mutableStateOf(dashboardLocationPrefs.getString("village_name", "").orEmpty())
    val realtimeLocationLabel = mutableStateOf(dashboardLocationPrefs.getString("label", "").orEmpty())
    /**
     * Both coordinates are saved as text: a missing or non-numeric value gives null, which means
     * no known position.
     */
    val userLatitude = mutableStateOf(dashboardLocationPrefs.getString("latitude", null)?.toDoubleOrNull())
    val userLongitude = mutableStateOf(dashboardLocationPrefs.getString("longitude", null)?.toDoubleOrNull())
}
