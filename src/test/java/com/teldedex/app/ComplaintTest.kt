/*
 * Robolectric UI tests of order complaints: a consumer's cancellation with a refund account, a
 * provider's customer-no-show report, a provider answering a no-show report with arrival evidence
 * and then rejecting it, and a consumer approving a provider's cancellation.
 * acceptedOrderAndLaunch seeds the same starting point for every test: a paid order that the
 * provider accepted, with the app then started as the given phone. Complaints filed by the other
 * side are made through BackendApi before the UI steps. The UI helpers scroll, tap and wait by
 * visible text. The stored complaint and order status are checked at the end.
 */
package com.teldedex.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.OrderComplaintDraft
import com.teldedex.app.model.OrderStatus
import com.teldedex.app.model.ServiceOrder
import com.teldedex.stubs.Complaint
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1400dp")
class ComplaintTest {
    private val backend = StubBackendRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * Backend tokens for the consumer and the provider, set in acceptedOrderAndLaunch and used for
     * calls made outside the UI.
     */
    private lateinit var rina: String
    private lateinit var budi: String

    /** A paid order of Rina's for Budi's "Cuci AC" that Budi accepted; then the app starts as [phone]. */
    private fun acceptedOrderAndLaunch(phone: String): ServiceOrder {
        // The provider logs in first and the given phone logs in last, because the app starts with
        // the most recent login.
        budi = backend.loginAs("081211110002").backendToken
        rina = backend.loginAs("081211110001").backendToken
        // Order fields left blank are not checked by the tests; the returned order's id is used
        // for every later call.
        val order = BackendApi.createOrder(
            ServiceOrder("", providerId = "101", providerSkillId = "201", providerName = "", providerSkill = "", providerPhone = "",
                consumerName = "", consumerPhone = "", consumerAddress = "", need = "Cuci AC kantor", date = "2026-01-05",
                time = "10.00", addressNote = "Lantai 2"), rina
        )
        BackendApi.createPaymentInvoice(order.id, rina)
        val state = backend.stub.state
        // Marks the order's invoices paid and then calls settle, both while holding the state's
        // lock.
        synchronized(state) { state.invoices.values.filter { it.orderId == order.id.toLong() }.forEach { it.status = "paid" }; state.settle() }
        // The provider accepts the order by setting its status with the provider's token.
        BackendApi.updateOrder(order.copy(status = OrderStatus.BOOKING_SUCCESS), budi)
        backend.loginAs(phone)
        ActivityScenario.launch(MainActivity::class.java)
        // The launch is awaited until the screen shows "Semua".
        compose.waitForText("Semua")
        return order
    }

    /**
     * Null when there is no complaint or more than one.
     */
    private fun complaint(): Complaint? = synchronized(backend.stub.state) { backend.stub.state.complaints.values.singleOrNull() }

    /**
     * The order id must be numeric, because it is looked up as a Long.
     */
    private fun orderStatus(order: ServiceOrder) = backend.stub.state.orders.getValue(order.id.toLong()).status

    private fun click(text: String) {
        // Within 30 seconds, keeps trying to scroll to the text (failures are ignored while no
        // node matches) until some node shows it, then taps the first match.
        compose.waitUntil(30_000) {
            runCatching { compose.scrollTo(text) }
            compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onAllNodesWithText(text).onFirst().performClick()
    }

    private fun type(field: String, text: String) = compose.onNodeWithText(field).performTextInput(text)

    /** Taps the submit button and waits for the text it leads to. */
    private fun submit(button: String, expected: String) {
        click(button)
        compose.waitForText(expected)
    }

    @Test
    fun consumerReportsACancellationWithItsReasonAndRefundAccount() {
        val order = acceptedOrderAndLaunch("081211110001")
        click("Pesanan")
        click("Laporkan")
        // A reschedule needs the new date and time, and no refund account.
        submit("Ajukan Jadwal Ulang", "Tanggal dan jam baru wajib diisi.")
        type("Tanggal baru (contoh: 12 Januari 2026)", "12 Januari 2026")
        type("Jam baru (contoh: 14.30)", "14.30")
        // Reaching the confirmation means the reschedule form passed validation.
        submit("Ajukan Jadwal Ulang", "Kirim pengajuan?")
        // Dismisses the confirmation, so no reschedule is sent.
        click("Batal")
        click("Batalkan pesanan")
        // Each submit below shows the next validation error in turn: reason, free-text reason,
        // bank data, then a mismatched account confirmation.
        submit("Ajukan Pembatalan", "Pilih alasan pembatalan.")
        click("Pilih alasan pembatalan")
        click("Alasan lain")
        submit("Ajukan Pembatalan", "Alasan lainnya wajib ditulis.")
        type("Alasan lainnya", "Ada urusan keluarga")
        submit("Ajukan Pembatalan", "Data rekening wajib diisi lengkap.")
        type("Nama bank", "BRI")
        type("Nama pemilik rekening", "Rina Wulandari")
        type("Nomor rekening", "555666")
        type("Ulangi nomor rekening", "555667")
        submit("Ajukan Pembatalan", "Konfirmasi nomor rekening tidak sama.")
        // Finds the confirmation field by the mismatched number it shows and replaces that number.
        compose.onNodeWithText("555667").performTextReplacement("555666")
        submit("Ajukan Pembatalan", "Kirim pengajuan?")
        click("Kirim")
        compose.waitForText("Pengajuan berhasil dikirim kepada penyedia")
        compose.waitForText("Pesanan Saya")
        val complaint = complaint()!!
        // Checks the complaint's type, that it was filed by the consumer, and its stored reason
        // and refund fields.
        assertEquals(listOf("user_cancellation", false, "other", "Ada urusan keluarga", "BRI", "Rina Wulandari", "555666"),
            listOf(complaint.type, complaint.byProvider) + listOf("reason_code", "reason_text", "bank_name", "account_holder_name", "account_number").map { complaint.f[it] })
        // Submitting a cancellation puts the order itself into complaint status.
        assertEquals("complaint", orderStatus(order))
    }

    @Test
    fun providerReportsACustomerNoShowWithItsReason() {
        val order = acceptedOrderAndLaunch("081211110002")
        // Opens the first node showing a price, which is the order card on the provider's start
        // screen.
        compose.onAllNodesWithText("Rp ", substring = true).onFirst().performClick()
        click("Laporkan")
        click("Pelanggan tidak ada di lokasi")
        // The expected estimate is 30% of the order's gross with integer division, grouped with
        // dots, so a gross of 100000 shows "Rp 30.000".
        val fee = "%,d".format(backend.stub.state.orders.getValue(order.id.toLong()).gross * 3 / 10).replace(',', '.')
        compose.waitForText("(estimasi Rp $fee)")
        // A provider's report asks for no refund account.
        compose.onNodeWithText("Nama bank").assertDoesNotExist()
        submit("Kirim Laporan", "Alasan atau keterangan wajib diisi.")
        type("Alasan atau keterangan", "Sudah 30 menit menunggu")
        submit("Kirim Laporan", "Kirim pengajuan?")
        click("Kirim")
        compose.waitForText("Pengajuan berhasil dikirim kepada pelanggan")
        val complaint = complaint()!!
        assertEquals(listOf("consumer_no_show", true, "Sudah 30 menit menunggu"), listOf(complaint.type, complaint.byProvider, complaint.f["reason_text"]))
    }

    @Test
    fun providerAnswersANoShowReportWithArrivalEvidenceThenRejectsIt() {
        val order = acceptedOrderAndLaunch("081211110002")
        // The consumer files the no-show report with a refund account, and the provider then sends
        // a location into the order's chat.
        BackendApi.submitOrderComplaint(order.id, OrderComplaintDraft("provider_no_show", bankName = "BRI", accountHolderName = "Rina",
            accountNumber = "555666"), rina)
        BackendApi.sendChatLocation(BackendApi.openOrderChat(order, budi), budi, "Depan rumah -6.3465, 106.8105")
        click("Chat")
        click("Rina Wulandari")
        // Sends the location as the provider's arrival evidence, which moves the complaint to
        // evidence_submitted.
        click("Kirim Bukti Kehadiran")
        compose.waitForText("Bukti kehadiran penyedia: Depan rumah")
        assertEquals("evidence_submitted", complaint()!!.status)
        click("Tolak")
        compose.waitForText("Pengajuan ditolak.")
        // Rejecting the report leaves the order active.
        assertEquals(listOf("rejected", "booking_success"), listOf(complaint()!!.status, orderStatus(order)))
    }

    @Test
    fun consumerApprovesACancellationWithARefundAccount() {
        val order = acceptedOrderAndLaunch("081211110001")
        // The provider files the cancellation, so the consumer answers it from the chat.
        BackendApi.submitOrderComplaint(order.id, OrderComplaintDraft("provider_cancellation", reasonText = "Unit rusak",
            initiatedByProvider = true), budi)
        click("Chat")
        click("Budi Santoso")
        click("Setujui")
        // Approval stays disabled until the refund account is filled in.
        compose.onNodeWithText("Setujui Pengajuan").assertIsNotEnabled()
        type("Nama bank", "BRI")
        type("Nama pemilik rekening", "Rina Wulandari")
        type("Nomor rekening", "555666")
        click("Setujui Pengajuan")
        compose.waitForText("Pengajuan disetujui.")
        val complaint = complaint()!!
        // The refund account is stored in the complaint's answer, not in the fields of the
        // original request.
        assertEquals(listOf("approved", "BRI", "Rina Wulandari", "555666"),
            listOf(complaint.status) + listOf("bank_name", "account_holder_name", "account_number").map { complaint.answer[it] })
        // An approved cancellation cancels the order.
        assertEquals("cancelled", orderStatus(order))
    }
}
