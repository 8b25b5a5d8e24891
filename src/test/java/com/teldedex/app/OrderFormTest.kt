/*
 * Drives the order form against the stub backend. A consumer opens a provider's form from home or
 * from a chat, sees each payment method's fees, fills date, slot, map location and need, and
 * submits. fill() first checks that each empty field is refused. The saved order and invoice are
 * then read from the stub's state under its lock, and the last test calls todayTimeSlots directly.
 */
package com.teldedex.app

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teldedex.app.data.BackendApi
import com.teldedex.app.ui.screens.ORDER_TIME_SLOTS
import com.teldedex.app.ui.screens.todayTimeSlots
import com.teldedex.stubs.Order
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1200dp")
class OrderFormTest {
    private val backend = StubBackendRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    // Rina is logged in; the device's last known place is where the map picker starts.
    private fun logIn() = backend.loginAs("081211110001").also {
        // commit writes synchronously, so the location is stored before the activity launches; the
        // same coordinates are awaited at the end of fill.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("dashboard_location", Context.MODE_PRIVATE).edit()
            .putString("latitude", "-6.3465").putString("longitude", "106.8105").commit()
    }

    /** Fills the form (tomorrow 10.00, the picked place, the need), each missing field refused first. */
    private fun fill(need: String) {
        compose.onNodeWithText("Pesan & Bayar").performClick()
        compose.waitForText("Tanggal wajib diisi.")
        compose.onNodeWithText("Pilih tanggal").performClick()
        // Tomorrow is picked so the 10.00 slot is offered at any hour, since todayTimeSlots cuts
        // today's slots, down to none at 19.30.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        compose.onNodeWithText("Pesan & Bayar").performClick()
        compose.waitForText("Jam wajib diisi.")
        compose.onNodeWithText("Pilih jam").performClick()
        compose.onNodeWithText("10.00").performClick()
        compose.onNodeWithText("Pesan & Bayar").performClick()
        compose.waitForText("Lokasi wajib dipilih dari peta.")
        compose.onNodeWithText("Pilih lokasi di peta").performClick()
        compose.onNodeWithText("Kirim Lokasi").performClick()
        compose.waitForText("Lokasi Anda saat ini (-6.3465, 106.8105)")
        compose.onNodeWithText("Kebutuhan / Keluhan").performTextInput(need)
    }

    /**
     * Takes the last value of the stub's order map while holding the state's lock, which the tests
     * treat as the order just saved.
     */
    private fun savedOrder(): Order = synchronized(backend.stub.state) { backend.stub.state.orders.values.last() }

    @Test
    fun providerDetailOrderShowsEachMethodsSumsSavesTheOrderAndOpensItsUnpaidInvoice() {
        logIn()
        ActivityScenario.launch(MainActivity::class.java).use { scenario -> scenario.onActivity { activity ->
            compose.waitForText("Cuci AC")
            compose.onNodeWithText("Cuci AC").performClick()
            compose.scrollTo("Pesan Penyedia")
            compose.onNodeWithText("Pesan Penyedia").performClick()
            // Budi's lowest price, 5% service fee, QRIS 0.7% of both, rounded up.
            compose.waitForText("Total Bayar")
            // 5% of 75,000 is 3,750; 0.7% of 78,750 is 551.25, rounded up to 552; and 75,000 +
            // 3,750 + 552 = 79,302.
            for (sum in listOf("Rp 75.000", "Rp 3.750", "Rp 552", "Rp 79.302")) compose.onNodeWithText(sum).assertExists()
            compose.onNodeWithText("QRIS (Rekomendasi)").performClick()
            compose.onNodeWithText("BCA Virtual Account").performClick()
            // With the virtual account the sums fit a flat Rp 4.000 in place of the QRIS fee:
            // 75,000 + 3,750 + 4,000 = 82,750.
            compose.waitForText("Rp 82.750")
            compose.onNodeWithText("Rp 4.000").assertExists()

            fill("Cuci 2 AC split")
            compose.onNodeWithText("Pesan & Bayar").performClick()
            compose.waitForText("Menunggu Pembayaran")
            compose.onNodeWithText("Cuci 2 AC split").assertExists()
            // Drains every activity the app started and keeps their data strings; one of them must
            // open an invoice page.
            val opened = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.dataString.orEmpty() }.toList()
            assertTrue(opened.toString(), opened.any { "/invoices/inv-" in it })
        } }
        val order = savedOrder()
        // gross holds the provider price without fees, and the picked 10.00 slot is stored as
        // 10:00:00.
        assertEquals(listOf(75000L, "BCA_VIRTUAL_ACCOUNT", "Cuci 2 AC split", "10:00:00"), listOf(order.gross, order.method, order.f["need"], order.f["requested_time"]))
        assertEquals(-6.3465, order.f["location_latitude"])
        assertEquals("pending", synchronized(backend.stub.state) { backend.stub.state.invoices.values.single { it.orderId == order.id }.status })
    }

    @Test
    fun aChatOrdersAtTheAgreedPriceAndTheNeedGoesOutByWhatsApp() {
        val rina = logIn()
        // The chat and its 90,000 offer are made through BackendApi before launch, so the chat
        // screen opens with them already unpaid.
        val chat = BackendApi.startChat("201", rina.backendToken)
        BackendApi.sendChatOffer(chat, rina.backendToken, 90000)
        ActivityScenario.launch(MainActivity::class.java).use { scenario -> scenario.onActivity { activity ->
            compose.onNodeWithText("Chat").performClick()
            compose.waitForText("Budi Santoso")
            compose.onNodeWithText("Budi Santoso").performClick()
            compose.waitForText("Belum dibayar")
            compose.onNodeWithContentDescription("Buat pesanan").performClick()
            compose.waitForText("Total Bayar")
            compose.onNodeWithText("Rp 90.000").assertExists()
            fill("AC bocor")
            // The WhatsApp link's message ends with the need typed in fill; Pesan & Bayar is still
            // needed afterwards to save the order.
            compose.onNodeWithText("Kirim pesanan via WhatsApp").performClick()
            val whatsApp = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, whatsApp.action)
            assertEquals("https://wa.me/081211110002?text=Halo%20Budi%20Santoso%2C%20saya%20sudah%20membuat%20pesanan%20di%20HOREHERO%3A%20AC%20bocor", whatsApp.dataString)
            compose.onNodeWithText("Pesan & Bayar").performClick()
            compose.waitForText("Menunggu Pembayaran")
        } }
        // The order takes the agreed 90,000 instead of a listed price and keeps the id of the chat
        // it came from.
        assertEquals(listOf(90000L, chat), savedOrder().run { listOf(gross, f["conversation_id"]) })
    }

    @Test
    fun todaysSlotsStartAnHourFromNowAtTheEarliest() {
        // Builds today's calendar at the given time and hands it to todayTimeSlots.
        fun at(hour: Int, minute: Int) = todayTimeSlots(Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute) })
        assertEquals(ORDER_TIME_SLOTS, at(6, 0))
        // At 13.20 the earliest start is 14.20, so the first slot is 15.00; at 13.00 it is exactly
        // 14.00, which is kept; at 19.30 no slot remains.
        assertEquals("15.00", at(13, 20).first())
        assertEquals("14.00", at(13, 0).first())
        assertEquals(emptyList<String>(), at(19, 30))
    }
}
