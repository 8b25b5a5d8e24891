/*
 * Tests the orders screens for both the consumer (RINA) and the provider (BUDI) against the stub
 * backend. order() creates an order through BackendApi with RINA's token and moves it through
 * paid, accepted and OTP steps, so each test launches with the backend already in the needed
 * state. status() reads the stub's copy of the order after the UI acts. find and click retry
 * scrolling the first scrollable node until a match shows, and pickImage answers the photo picker
 * with a small PNG. The last test calls the finance range functions directly.
 */
package com.teldedex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.OrderStatus
import com.teldedex.app.model.ServiceOrder
import com.teldedex.app.model.providerNetRevenue
import com.teldedex.app.ui.screens.FinanceRange
import com.teldedex.app.ui.screens.inFinanceRange
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Keys given to loginAs and lastOtp: RINA places the orders and BUDI provides them.
 */
private const val RINA = "081211110001"
private const val BUDI = "081211110002"

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OrdersScreenTest {
    private val backend = StubBackendRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * lazy, so the first order() call logs RINA in and every later BackendApi call of the test
     * reuses that token.
     */
    private val rina by lazy { backend.loginAs(RINA).backendToken }

    /** A new order of Rina's for Budi's "Cuci AC", taken as far as the given steps go. */
    private fun order(vararg steps: String): ServiceOrder {
        val order = BackendApi.createOrder(
            ServiceOrder("", providerId = "101", providerSkillId = "201", providerName = "", providerSkill = "", providerPhone = "",
                consumerName = "", consumerPhone = "", consumerAddress = "", need = "Cuci AC kantor", date = "2026-01-05",
                time = "10.00", addressNote = "Lantai 2"), rina
        )
        val state = backend.stub.state
        // Logged in only when an accepted or OTP step runs, so an order with no steps leaves RINA
        // as the last login.
        val budi by lazy { backend.loginAs(BUDI).backendToken }
        for (step in steps) when (step) {
            "paid" -> {
                BackendApi.createPaymentInvoice(order.id, rina)
                // Marks each of this order's invoices paid and calls settle while holding the
                // state's lock, standing in for the gateway's payment report.
                synchronized(state) { state.invoices.values.filter { it.orderId == order.id.toLong() }.forEach { it.status = "paid" }; state.settle() }
            }
            "accepted" -> BackendApi.updateOrder(order.copy(status = OrderStatus.BOOKING_SUCCESS), budi)
            else -> {
                // Any other step is an OTP purpose such as start_work or finish_work: BUDI sends
                // it and verifies it with the code last issued to RINA.
                BackendApi.sendOrderWorkOtp(order.id, step, budi)
                BackendApi.verifyOrderWorkOtp(order.id, step, backend.stub.lastOtp(RINA)!!, budi)
            }
        }
        return order
    }

    /**
     * getValue throws if the stub holds no order under this id.
     */
    private fun status(order: ServiceOrder) = backend.stub.state.orders.getValue(order.id.toLong())

    /** Starts the app and opens the consumer's orders from the bottom bar. */
    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        compose.waitForText("Pesanan")
        compose.onNodeWithText("Pesanan").performClick()
    }

    /** Starts the app logged in as this provider and opens the incoming orders from Home's balance badge. */
    private fun openAsProvider(phone: String = BUDI): ActivityScenario<MainActivity> {
        backend.loginAs(phone)
        return ActivityScenario.launch(MainActivity::class.java).also {
            compose.waitForText("Semua")
            compose.onAllNodesWithText("Rp ", substring = true).onFirst().performClick()
            compose.waitForText("Pesanan Masuk")
        }
    }

    /** Waits until the list holds a node with this text (or description) and scrolls to it. */
    private fun find(text: String, matcher: SemanticsMatcher = hasText(text, substring = true)) = compose.waitUntil(30_000) {
        // Each try scrolls the first scrollable node toward the matcher; the scroll throws while
        // nothing matches, and runCatching turns that into a retry until 30 s pass.
        runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher) }.isSuccess
    }

    private fun click(text: String, matcher: SemanticsMatcher = hasText(text)) {
        find(text, matcher)
        // onFirst picks the first match in semantics order when a text occurs more than once.
        compose.onAllNodes(matcher).onFirst().performClick()
    }

    /** Answers the picker the app just opened with one picked image. */
    private fun pickImage(scenario: ActivityScenario<MainActivity>) = scenario.onActivity { activity ->
        val uri = Uri.parse("content://media/picked/1")
        // An 8×8 RGB PNG encoded with the JVM's ImageIO is the picked file's content.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        shadowOf(activity.contentResolver).registerInputStream(uri, png.toByteArray().inputStream())
        val shadow = shadowOf(activity)
        // Drains started-for-result intents up to the photo picker's; first throws if the app
        // never launched one.
        val picker = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == MediaStore.ACTION_PICK_IMAGES }.intent
        shadow.receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun consumerListsAndFiltersOrders() {
        order()
        launch()
        find("Cuci AC kantor")
        // Three orders, two done: besides the new active one, the stub already holds done orders
        // such as Cuci 2 unit AC split, which the Selesai filter then shows.
        compose.onNodeWithText("3 pesanan · 2 selesai · 1 aktif").assertExists()
        click("Selesai")
        compose.waitUntil { compose.onAllNodesWithText("Cuci AC kantor").fetchSemanticsNodes().isEmpty() }
        find("Cuci 2 unit AC split")
        click("Aktif")
        find("Cuci AC kantor")
    }

    @Test
    fun consumerPaysAnOrderOnTheGatewayPage() {
        order()
        launch()
        click("Bayar")
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        compose.waitUntil(30_000) {
            // Polls the application's shadow for an ACTION_VIEW whose link holds an invoice path;
            // each poll drains the queue it reads.
            generateSequence { app.nextStartedActivity }.any { it.action == Intent.ACTION_VIEW && "/invoices/inv-" in it.dataString!! }
        }
    }

    @Test
    fun consumerCancelsAnOrder() {
        val order = order()
        launch()
        click("Cuci AC kantor")
        find("Nomor Pesanan")
        click("Batalkan")
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Cuci AC kantor").fetchSemanticsNodes().isEmpty() }
        assertEquals("cancelled", status(order).status)
    }

    @Test
    fun consumerWritesToSupportAboutAnOrder() {
        val order = order()
        launch().onActivity { activity ->
            click("Cuci AC kantor")
            click("Chat Tim HoreHero")
            compose.waitForText("Tulis pesan")
            compose.onNodeWithText("Tulis pesan").performTextInput("Teknisi belum datang")
            compose.onNodeWithContentDescription("Kirim").performClick()
            compose.waitForText("Teknisi belum datang")
            activity.screenshot("support-order-chat")
        }
        val state = backend.stub.state
        // Pairs each stored message with its conversation and body; single fails unless exactly
        // one support chat tied to this order carries the text.
        val sent = synchronized(state) { state.messages.map { state.conversations.getValue(it.convId) to it.f["body"] } }
        assertEquals("Teknisi belum datang", sent.single { (chat, _) -> chat.kind == "support" && chat.orderId == order.id.toLong() }.second)
    }

    @Test
    fun consumerFinishesAndRatesWithAPhoto() {
        // paid, accepted, start_work and finish_work bring the order to where the consumer can
        // rate it.
        val order = order("paid", "accepted", "start_work", "finish_work")
        // order()'s accepted and OTP steps call loginAs(BUDI) after RINA's login, so RINA is
        // logged in again before the consumer screens open.
        backend.loginAs(RINA)
        val scenario = launch()
        click("Cuci AC kantor")
        click("Bintang 4", hasContentDescription("Bintang 4"))
        compose.onNodeWithText("Komentar").performTextInput("Rapi sekali")
        click("Tambah Foto Ulasan")
        compose.onNodeWithText("Galeri").performClick()
        pickImage(scenario)
        find("Foto Ulasan", hasText("Foto Ulasan"))
        click("Pesanan Selesai")
        // Both the done status and a rating must be present before the field checks run.
        compose.waitUntil(30_000) { status(order).status == "done" && status(order).f["rating"] != null }
        assertEquals(4, status(order).f["rating"])
        assertEquals("Rapi sekali", status(order).f["rating_comment"])
        // pickImage supplies a PNG, yet the stored photo is a JPEG data URL.
        assertTrue((status(order).f["rating_photo_urls"] as List<*>).single().toString().startsWith("data:image/jpeg;base64,"))
    }

    @Test
    fun providerFiltersAndAcceptsAPaidOrder() {
        val order = order("paid")
        openAsProvider()
        find("Cuci AC kantor")
        click("Selesai")
        // Under Selesai the paid but not yet accepted order is hidden; Aktif shows it with Terima.
        compose.waitUntil { compose.onAllNodesWithText("Cuci AC kantor").fetchSemanticsNodes().isEmpty() }
        click("Aktif")
        click("Terima")
        compose.waitUntil(30_000) { status(order).status == "booking_success" }
        find("Booking Berhasil")
    }

    // Coil never settles on the uploaded photo's link under native graphics, so this one runs on the legacy ones.
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    @Config(qualifiers = "w360dp-h740dp")
    fun providerDoesTheWorkWithOtpsAndCompletionPhotos() {
        val order = order("paid", "accepted")
        val scenario = openAsProvider()
        click("Cuci AC kantor")
        click("Kirim OTP Mulai Kerja")
        compose.waitForText("Verifikasi OTP")
        // A code expected to be refused goes in first; it is then replaced in the same field by
        // the code last sent to RINA.
        compose.onNodeWithText("Kode OTP").performTextInput("000000")
        compose.onNodeWithText("Verifikasi OTP").performClick()
        compose.waitForText("OTP salah.")
        compose.onNodeWithText("000000").performTextReplacement(backend.stub.lastOtp(RINA)!!)
        compose.onNodeWithText("Verifikasi OTP").performClick()
        find("Mulai kerja berhasil tercatat.")
        find("Kirim OTP Selesai Kerja")
        // Finishing stays disabled until a completion photo is added.
        compose.onNodeWithText("Kirim OTP Selesai Kerja").assertIsNotEnabled()
        click("Tambah Foto Hasil")
        pickImage(scenario)
        find("Foto Hasil Pekerjaan (1/3)")
        // A message's snackbar may lie over the screen's foot, where this button is: click it by its action.
        find("Kirim OTP Selesai Kerja")
        compose.onNodeWithText("Kirim OTP Selesai Kerja").tap()
        compose.waitForText("Verifikasi OTP")
        compose.onNodeWithText("Kode OTP").performTextInput(backend.stub.lastOtp(RINA)!!)
        compose.onNodeWithText("Verifikasi OTP").performClick()
        find("Selesai kerja berhasil tercatat.")
        assertEquals("provider_done", status(order).status)
        // The uploaded photo's link holds the order id and the photo's index, 0 for the first.
        assertTrue((status(order).f["provider_completion_photo_urls"] as List<*>).single().toString().contains("hasil-pekerjaan-${order.id}-0"))
    }

    @Test
    fun providerWithdrawsTheAvailableBalance() {
        openAsProvider()
        // BUDI's balance shows 360.000 available, and Tarik Dana withdraws all of it.
        find("Rp 360.000")
        click("Tarik Dana")
        find("Penarikan Rp 360.000 ke BCA sedang diproses.")
        assertEquals(360_000L, backend.stub.state.withdrawals.single().providerPart)
        // The balance reloads: nothing is left to withdraw and nothing is held.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Rp 0").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun withdrawingBelowTheMinimumShowsWhy() {
        // A third account whose balance is below the withdrawal minimum.
        openAsProvider("081211110003")
        click("Tarik Dana")
        find("Minimal penarikan Rp 100.000.")
    }

    @Test
    fun financeRangesSumTheDoneOrdersMadeWithinThem() {
        // One day in milliseconds; each age is subtracted from now to give the order's createdAt.
        val day = 24 * 3600_000L
        val now = System.currentTimeMillis()
        fun made(age: Long, gross: Int, status: OrderStatus = OrderStatus.DONE) = ServiceOrder("", providerId = "",
            providerName = "", providerSkill = "", providerPhone = "", consumerName = "", consumerPhone = "", consumerAddress = "",
            need = "", date = "", time = "", addressNote = "", paymentAmount = "Rp $gross", status = status, createdAt = now - age)
        val orders = listOf(made(0, 100_000), made(3 * day, 200_000), made(20 * day, 300_000), made(40 * day, 400_000),
            made(0, 500_000, OrderStatus.CANCELLED))
        // The first range holds only the order made now, 100,000 → 90,000; the second adds the
        // 3-day one, 300,000 → 270,000; the third adds the 20-day one, 600,000 → 540,000. The
        // 40-day and cancelled orders fall in none, and each sum is 90% of the gross included.
        assertEquals(listOf(90_000L, 270_000L, 540_000L), FinanceRange.entries.map { orders.inFinanceRange(it, now).providerNetRevenue() })
    }
}
