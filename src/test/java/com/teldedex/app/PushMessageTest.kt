/*
 * Drives the app's push handling end to end: each test logs in to a fresh stub backend, changes
 * data there through BackendApi or the stub's state, then hands PushMessagingService a data
 * message and waits for the screen to show the change. The backend rule wraps the compose rule, so
 * the server is up before any activity launches and still running while the compose rule tears
 * down. The alarm tests read Robolectric's queue of started and stopped services.
 */
package com.teldedex.app

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ServiceOrder
import com.teldedex.app.notifications.ProviderPaymentAlarmService
import com.teldedex.app.notifications.PushMessagingService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PushMessageTest {
    private val backend = StubBackendRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * Created on first use, so one service instance takes every push within a test.
     */
    private val service by lazy { Robolectric.setupService(PushMessagingService::class.java) }
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Hands the service a push message, as Firebase would, and lets the app take it in. */
    private fun push(type: String, conversationId: String = "") {
        // Only the data payload is filled; conversation_id is sent even when empty, and the type
        // decides which screen the test expects to reload.
        service.onMessageReceived(RemoteMessage.Builder("app").addData("type", type).addData("conversation_id", conversationId).build())
        // Lets the app's reaction to the message finish before the test looks at the screen.
        compose.waitForIdle()
    }

    private fun launch(tab: String? = null) {
        ActivityScenario.launch(MainActivity::class.java)
        // The home tab's label shows that the first screen is composed, so a tab given by its
        // label can then be clicked.
        compose.waitForText("Beranda")
        tab?.let { compose.onNodeWithText(it).performClick() }
    }

    @Test
    fun chatMessagesRefreshTheInboxAndTheOpenChatAndOpenAConversation() {
        // Both accounts log in to get tokens for direct BackendApi calls; each loginAs also saves
        // its profile to the app's storage.
        val budi = backend.loginAs("081211110002").backendToken
        val rina = backend.loginAs("081211110001").backendToken
        launch("Chat")
        compose.waitForIdle()
        // With the empty-inbox text on screen first, the message can only appear through the push
        // below.
        compose.waitForText("Belum ada chat aktif.")
        // The chat is started and written through the API, not the UI, so the screen learns of it
        // only from a push; the returned conversation id is reused for the pushes that follow.
        val chat = BackendApi.startChat("201", rina).also { BackendApi.sendChatMessage(it, rina, "Halo Budi") }
        push("chat")
        compose.waitForText("Halo Budi")
        push("chat_open", chat)
        compose.waitForText("Tulis pesan")
        compose.waitForText("Halo Budi") // the opened chat's own load, done before Budi answers
        BackendApi.sendChatMessage(chat, budi, "Siap, besok pagi")
        // The message carries the conversation id, and the test expects the open chat to reload
        // and show the other side's reply.
        push("chat", chat)
        compose.waitForText("Siap, besok pagi")
    }

    @Test
    fun orderAndProviderMessagesRefreshOrdersAndListings() {
        val budi = backend.loginAs("081211110002").backendToken
        val rina = backend.loginAs("081211110001").backendToken
        launch("Pesanan")
        // Two orders exist before the test acts; the order created next is expected to raise the
        // count to three only after the push.
        compose.waitForText("2 pesanan")
        BackendApi.createOrder(ServiceOrder("", providerId = "101", providerSkillId = "201", providerName = "", providerSkill = "",
            providerPhone = "", consumerName = "", consumerPhone = "", consumerAddress = "", need = "Cuci AC kantor",
            date = "2026-01-05", time = "10.00", addressNote = "Lantai 2"), rina)
        push("order")
        compose.waitForText("3 pesanan")
        compose.onNodeWithText("Beranda").performClick()
        // scrollTo throws while no matching node exists, so the wait retries it until the listing
        // is reachable.
        compose.waitUntil(30_000) { runCatching { compose.scrollTo("Cuci AC") }.isSuccess }
        // Marking the provider inactive on the backend should make its listing leave the home
        // screen after the provider push.
        BackendApi.updateProviderActive("101", false, budi)
        push("provider")
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Cuci AC").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun anAffiliateMessageReloadsTheSummary() {
        backend.loginAs("081211110001")
        launch("Profil")
        compose.scrollTo("Pengguna Referral")
        compose.onNodeWithText("Pengguna Referral").performClick()
        compose.waitForText("Referral langsung: 0")
        // Agus joins with Rina's code.
        synchronized(backend.stub.state) { backend.stub.state.users.getValue(4).referrerId = 1L }
        push("affiliate")
        compose.waitForText("Referral langsung: 1")
    }

    @Test
    fun thePaymentAlarmSoundsOpensTheProviderOrdersAndStops() {
        backend.loginAs("081211110002")
        launch()
        push("provider_payment_alarm")
        // nextStartedService takes the next entry from the queue of started services, so each push
        // is checked against exactly one start.
        assertEquals(ProviderPaymentAlarmService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        compose.waitForText("Pesanan Masuk")
        push("provider_payment_alarm_stop")
        assertEquals(ProviderPaymentAlarmService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun messagesChangeNothingWithoutALoginAndANewTokenIsRegistered() {
        launch()
        push("provider_payment_alarm")
        compose.onNodeWithText("Pesanan Masuk").assertDoesNotExist()
        // Logged out, the alarm push starts nothing and opens no incoming-orders screen.
        assertEquals(null, shadowOf(app).nextStartedService)
        backend.loginAs("081211110002")
        service.onNewToken("fcm-budi")
        // The stub keeps the token on user 2, the account just logged in.
        assertEquals("fcm-budi", backend.stub.state.users.getValue(2).fcmToken)
    }
}
