/*
 * Robolectric UI tests of chat: the inbox's active and done tabs, unread badges and new-message
 * toasts, a conversation sending an image, a location and a price offer, and chats opened from a
 * provider's detail page and from an order's detail. Each test seeds the backend through
 * BackendApi calls made with the tokens from logIn, then launches MainActivity and drives it by
 * text and content descriptions. After the UI steps, the messages and conversations stored in the
 * backend state are checked while holding its lock. The tall screen qualifier lets more of each
 * screen fit without scrolling.
 */
package com.teldedex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp")
class ChatTest {
    /**
     * Outer rule, so the backend is set up before the compose rule and torn down after it.
     */
    private val backend = StubBackendRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * Both profiles are set only by logIn, so a test must call logIn before using their tokens.
     */
    private lateinit var budi: ConsumerProfile
    private lateinit var rina: ConsumerProfile

    // Rina logs in last, so the app starts as her.
    private fun logIn() {
        // The provider's session is created first, so its token can send replies into the
        // consumer's chats.
        budi = backend.loginAs("081211110002")
        rina = backend.loginAs("081211110001")
    }

    // Rina's chat with Budi's Cuci AC, with her first message.
    private fun chatWithBudi() = BackendApi.startChat("201", rina.backendToken)
        .also { BackendApi.sendChatMessage(it, rina.backendToken, "Halo Budi") }

    @Test
    fun inboxSplitsActiveAndDoneChatsOpensOneAndDeletesIt() {
        logIn()
        // Order 301 is done, so its chats are done; a chat without messages is not listed, a
        // support chat always is.
        BackendApi.sendChatMessage(BackendApi.startOrderChat("301", rina.backendToken), rina.backendToken, "Terima kasih")
        // Has no messages, yet is expected under the done tab as the support team's chat.
        BackendApi.startSupportOrderChat("301", rina.backendToken)
        // Gets no messages, so it must not appear in the inbox.
        BackendApi.startChat("203", rina.backendToken)
        val open = chatWithBudi()
        // The other party's reply gives the consumer one unread message, which is the "1" badge
        // checked below.
        BackendApi.sendChatMessage(open, budi.backendToken, "Halo Rina, siap")
        // use closes the scenario after the block, so the stored state is read once the activity
        // is gone.
        ActivityScenario.launch(MainActivity::class.java).use { scenario -> scenario.onActivity { activity ->
            compose.onNodeWithText("Chat").performClick()
            compose.waitForText("Halo Rina, siap")
            compose.onNodeWithText("1").assertExists()
            compose.onNodeWithText("Siti Aminah").assertDoesNotExist()
            // The badge names the other party's role: Budi is the provider.
            compose.onNodeWithText("Penyedia", useUnmergedTree = true).assertExists()
            activity.screenshot("chat-inbox")
            // Switches to the done tab, where the order-301 chats and the support chat are listed.
            compose.onNodeWithText("Selesai").performClick()
            compose.waitForText("Tim HoreHero")
            compose.onNodeWithText("Terima kasih").assertExists()
            compose.onNodeWithText("Aktif").performClick()

            // A message that came since the last load is told in a toast.
            BackendApi.sendChatMessage(open, budi.backendToken, "Sudah di jalan")
            // Leaving Chat and coming back reloads the inbox. A message that arrived since the
            // last load is announced in a toast.
            compose.onNodeWithText("Beranda").performClick()
            compose.onNodeWithText("Chat").performClick()
            compose.waitForText("Sudah di jalan")
            // Runs the main looper's queued work, so the toast has been posted before its text is
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("Pesan baru: Sudah di jalan", ShadowToast.getTextOfLatestToast())

            compose.onNodeWithText("Budi Santoso").performClick()
            compose.waitForText("Halo Rina, siap")
            compose.onNodeWithText("Tulis pesan").performTextInput("Jam 9 bisa?")
            compose.onNodeWithContentDescription("Kirim").performClick()
            compose.waitForText("Jam 9 bisa?")
            compose.onNodeWithContentDescription("Kembali").performClick()

            compose.waitForText("Jam 9 bisa?")
            // Opening the conversation marked it read, so the unread badge is gone.
            compose.onNodeWithText("1").assertDoesNotExist()
            compose.onNodeWithContentDescription("Hapus chat").performClick()
            compose.onNodeWithText("Hapus").performClick()
            // The empty-state text confirms the only active chat was deleted.
            compose.waitForText("Belum ada chat aktif.")
        } }
    }

    @Test
    fun conversationSendsAnImageALocationAndAPriceOffer() {
        logIn()
        // Converted to Long, because the stored messages' convId is compared as a Long below.
        val chat = chatWithBudi().toLong()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The device's last known place, as Home keeps it.
        context.getSharedPreferences("dashboard_location", Context.MODE_PRIVATE).edit()
            .putString("latitude", "-6.3465").putString("longitude", "106.8105").commit()
        // A 4×4 PNG filled with one colour, for the gallery's answer to point at.
        val image = File(context.cacheDir, "foto.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2EAD69.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario -> scenario.onActivity { activity ->
            compose.onNodeWithText("Chat").performClick()
            compose.waitForText("Budi Santoso")
            compose.onNodeWithText("Budi Santoso").performClick()
            compose.waitForText("Halo Budi")
            // The gallery (a device part) answers with the picked image.
            compose.onNodeWithContentDescription("Kirim gambar").performClick()
            // The image picker was started for a result; the test answers it with the file's URI.
            val pick = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
            compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Gambar").fetchSemanticsNodes().isNotEmpty() }

            compose.onNodeWithContentDescription("Kirim lokasi").performClick()
            // The first tap opens a confirmation; this button sends the location saved in the
            // preferences above.
            compose.onNodeWithText("Kirim Lokasi").performClick()
            compose.waitForText("-6.3465, 106.8105")

            compose.onNodeWithContentDescription("Nego harga").performClick()
            // Requiring a set-text action selects the editable price field and no other node that
            // shows this text.
            val price = compose.onNode(hasSetTextAction() and hasText("Harga nego"))
            price.performTextInput("200000")
            // 200000 is outside the range the form allows, so it shows this range error.
            compose.waitForText("Harga harus Rp 75.000–Rp 150.000")
            // performTextInput adds to the existing text, so the field is cleared before the valid
            // price is typed.
            price.performTextClearance()
            price.performTextInput("90000")
            compose.onNodeWithText("Kirim nego").performClick()
            compose.waitForText("Rp 90.000")
            // A new offer shows as not yet paid.
            compose.onNodeWithText("Belum dibayar").assertExists()
            activity.screenshot("chat-conversation")
        } }
        // Keeps only this conversation's messages, in stored order.
        val sent = synchronized(backend.stub.state) { backend.stub.state.messages.filter { it.convId == chat }.map { it.f } }
        assertTrue(sent.any { it["message_type"] == "image" && it["image_url"].toString().startsWith("data:image/") })
        // The latitude is compared as a Double equal to the value saved in the preferences.
        assertTrue(sent.any { it["message_type"] == "location" && it["latitude"] == -6.3465 })
        // Expects the offer to be the last stored message, with its price as a Number.
        assertEquals(90000L, (sent.last()["offer_price"] as Number).toLong())
    }

    @Test
    fun providerDetailStartsAFirstChatThroughTheJobForm() {
        logIn()
        ActivityScenario.launch(MainActivity::class.java).use { scenario -> scenario.onActivity { activity ->
            compose.waitForText("Cuci AC")
            compose.onNodeWithText("Cuci AC").performClick()
            compose.scrollTo("Chat Penyedia")
            compose.onNodeWithText("Chat Penyedia").performClick()
            compose.onNodeWithText("Proses").performClick()
            compose.waitForText("Provinsi wajib dipilih.")
            // The pickers are filled in order, because each choice must be made before the next
            // field's list can be picked from.
            for ((field, choice) in listOf(
                "Provinsi" to "DKI JAKARTA", "Kota / Kabupaten" to "KOTA JAKARTA SELATAN",
                "Kecamatan" to "JAGAKARSA", "Kelurahan / Desa" to "CIPEDAK"
            )) {
                compose.onNodeWithText(field).performClick()
                compose.waitForText(choice)
                compose.onNodeWithText(choice).performClick()
            }
            compose.onNodeWithText("Proses").performClick()
            compose.waitForText("Deskripsi pekerjaan wajib diisi.")
            compose.onNodeWithText("Deskripsi Pekerjaan").performTextInput("Cuci 2 AC split")
            compose.onNodeWithText("Proses").performClick()
            // The chat opens with the job request's summary text.
            compose.waitForText("Deskripsi Pekerjaan: Cuci 2 AC split")
            compose.onNodeWithText("Budi Santoso").assertExists()
            activity.screenshot("chat-first")
        } }
        // single() throws unless exactly one message was stored, so the job request must be the
        // only message sent.
        val request = synchronized(backend.stub.state) { backend.stub.state.messages.single().f }
        assertEquals(true, request["job_request"])
        // The location is joined from the smallest area up to the province.
        assertTrue(request["body"].toString().contains("Lokasi Pekerjaan: CIPEDAK, JAGAKARSA, KOTA JAKARTA SELATAN, DKI JAKARTA"))
    }

    @Test
    fun anOrdersDetailOpensTheOrdersChat() {
        logIn()
        // Order 301, done in the seed, is under way again.
        synchronized(backend.stub.state) { backend.stub.state.orders.getValue(301).status = "booking_success" }
        ActivityScenario.launch(MainActivity::class.java).use { scenario -> scenario.onActivity {
            compose.onNodeWithText("Pesanan").performClick()
            compose.waitForText("Cuci 2 unit AC split")
            compose.onNodeWithText("Cuci 2 unit AC split").performClick()
            // Requiring a scrollable ancestor skips the bottom bar's "Chat" tab and matches only
            // the button inside the detail screen.
            val chat = hasText("Chat") and hasAnyAncestor(hasScrollToNodeAction())
            // Scrolls the first scrollable container until the chat button is in view.
            compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(chat)
            compose.onNode(chat).performClick()
            compose.waitForText("Tulis pesan")
            compose.onNodeWithText("Budi Santoso").assertExists()
        } }
        // Exactly one conversation must exist, and it must be tied to order 301.
        assertEquals(301L, synchronized(backend.stub.state) { backend.stub.state.conversations.values.single().orderId })
    }
}
