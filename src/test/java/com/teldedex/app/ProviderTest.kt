/*
 * Tests the provider side of the profile: registering through the editor's steps, the free
 * promotion, the first step's check, and switching off, deleting, adding and editing services.
 * stub() runs a block on the backend state under its lock, for setup and for assertions. launchAs
 * logs in, opens Profil and then a row. click and type scroll the first scrollable node to the
 * label before acting, and registerRina() stops on the payment step for the tests to finish.
 */
package com.teldedex.app

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teldedex.stubs.StubState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProviderTest {
    private val backend = StubBackendRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * Runs the block with the stub state as receiver while holding its lock and returns the
     * block's result, so asserts can run inside.
     */
    private fun <T> stub(block: StubState.() -> T): T = synchronized(backend.stub.state) { backend.stub.state.block() }
    /**
     * first throws NoSuchElementException if no user has this phone; called inside stub() it takes
     * the same lock again, which synchronized allows.
     */
    private fun user(phone: String) = stub { users.values.first { it.phone == phone } }

    /**
     * performScrollToNode fails if the first scrollable holds no node with this text.
     */
    private fun show(text: String) = compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))

    private fun click(text: String) {
        show(text)
        compose.onNodeWithText(text).tap()
    }

    private fun type(label: String, text: String) {
        show(label)
        // performTextReplacement replaces the whole field, so a retyped price overwrites the
        // previous one.
        compose.onNodeWithText(label).performTextReplacement(text)
    }

    private fun launchAs(phone: String, row: String): Activity {
        backend.loginAs(phone)
        lateinit var activity: Activity
        // onActivity runs its block before returning, so activity is set before it is returned.
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.onNodeWithText("Profil").performClick()
        compose.waitForText("Profil Saya")
        click(row)
        return activity
    }

    /**
     * Rina accepts the terms and goes through the editor's four steps up to the payment. The camera
     * can't run here: her photos wait on the backend as the camera's callback would have set them.
     */
    private fun registerRina(): Activity {
        // The same placeholder image is stored under all three photo keys.
        stub { partner(user("081211110001")).f += listOf("ktp_photo_url", "selfie_ktp_url", "self_photo_url").associateWith { "data:image/jpeg;base64,/9j/2wBD" } }
        val activity = launchAs("081211110001", "Daftar Penyedia Jasa")
        click("Saya Setuju")
        compose.waitForText("Nama lengkap")
        type("NIK", "3171010101900001")
        // The date picker opened here is answered directly through its dialog; DatePickerDialog's
        // month is zero-based.
        click("Tanggal lahir: pilih")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(1990, 4, 12); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        click("Perempuan")
        click("CIPEDAK")
        compose.onNodeWithText("SRENGSENG SAWAH").performClick()
        // The photo rows carry a check mark only because the photos were set on the partner
        // beforehand.
        listOf("Foto KTP ✓", "Foto Selfie dengan KTP ✓", "Foto Diri ✓").forEach(::show)
        listOf("Saya tidak mengonsumsi alkohol dan obat terlarang.", "Saya tidak menggunakan tato.", "Saya tidak menggunakan anting (bagi laki-laki).", "Saya bersedia berpakaian sopan dan santun.").forEach(::click)
        type("Kode sponsor", "HHO100005")
        click("Cek Kode Sponsor")
        // The sponsor's name shows only after the code check succeeds, before Lanjut is pressed.
        compose.waitForText("Sponsor: Dewi Lestari")
        click("Lanjut")
        compose.waitForText("Langkah 2 dari 4")
        click("Rumah Tangga")
        click("Bersih Rumah")
        click("Lanjut")
        type("Harga mulai (Rp)", "50000")
        type("Harga maksimal (Rp)", "100000")
        click("Saya menyetujui syarat dan ketentuan penyedia HoreHero.")
        click("Lanjut")
        compose.waitForText("Langkah 4 dari 4")
        return activity
    }

    @Test
    fun userRegistersAsProviderAndStaysPendingUntilTheInvoiceIsPaid() {
        val activity = registerRina()
        click("Daftar & Bayar")
        compose.waitForText("Profil Saya")
        show("Pending bayar. Selesaikan pembayaran pendaftaran untuk mengaktifkan akun penyedia.")
        val invoice = stub { invoices.values.single { it.userId == user("081211110001").id } }
        // Paying opens the page of the one invoice the stub holds for this user.
        assertEquals("${BuildConfig.API_BASE_URL}/invoices/${invoice.id}", shadowOf(activity).nextStartedActivity.dataString)
        stub {
            val partner = partnerOf(user("081211110001"))!!
            assertEquals("pending", roleStatus(user("081211110001"), "provider"))
            assertEquals(listOf("SRENGSENG SAWAH", "HHO100005"), listOf(partner.f["village_name"], partner.f["sponsor_code"]))
            assertTrue(partner.f["ktp_photo_url"].toString().isNotBlank())
            assertEquals(listOf("Bersih Rumah"), skills.values.filter { it.profileId == partner.id }.map { it.f["skill_name"] })
        }
        // Marks the invoice paid and settles it; the profile shows the active status only after
        // the data is saved again below.
        stub { invoice.status = "paid"; settle() }
        click("Data Penyedia")
        // After registration the editor has two steps instead of four.
        compose.waitForText("Langkah 1 dari 2")
        click("Lanjut")
        click("Simpan")
        compose.waitForText("Profil Saya")
        show("Pembayaran berhasil. Akun penyedia sudah aktif.")
        activity.screenshot("provider-registered")
    }

    @Test
    fun theFreePromotionRegistersWithoutAnInvoice() {
        stub { freeProviderRegistration = true }
        registerRina()
        click("QRIS (Rekomendasi)")
        compose.onNodeWithText("Promo Penyedia").tap()
        click("Daftar & Bayar")
        compose.waitForText("Profil Saya")
        show("Promo berhasil digunakan. Akun penyedia sudah aktif.")
        // With the promotion the role is active at once and no invoice exists.
        assertEquals("active", stub { roleStatus(user("081211110001"), "provider") })
        assertTrue(stub { invoices.isEmpty() })
    }

    @Test
    fun eachEditorStepIsCheckedBeforeTheNextOpens() {
        launchAs("081211110001", "Daftar Penyedia Jasa")
        click("Saya Setuju")
        compose.waitForText("Nama lengkap")
        click("Lanjut")
        compose.waitForText("NIK harus 16 digit.")
        // No Kategori field appears, so the second step did not open.
        assertTrue(compose.onAllNodesWithText("Kategori").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun providerSwitchesAServiceOffAndDeletesAnother() {
        val activity = launchAs("081211110002", "Penyedia Jasa")
        compose.waitForText("Servis AC")
        // Index 0 of Aktif is skill 201, Cuci AC, which is switched off; index 1 of Hapus is skill
        // 202, Servis AC, which is deleted, as the stub asserts below confirm.
        compose.onAllNodesWithText("Aktif")[0].tap()
        compose.waitForText("Nonaktif")
        activity.screenshot("provider-dashboard")
        compose.onAllNodesWithText("Hapus")[1].performScrollTo().tap()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Servis AC").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Cuci AC").assertExists()
        stub {
            assertEquals(false, skills[201]!!.f["is_active"])
            assertEquals(null, skills[202])
        }
    }

    @Test
    fun providerAddsAServiceAndEditsAnother() {
        launchAs("081211110002", "Penyedia Jasa")
        compose.waitForText("Servis AC")
        click("Tambah Layanan")
        compose.waitForText("Rumah Tangga")
        click("Perbaikan")
        // The category marks the skill the provider already offers with (sudah ada).
        compose.onNodeWithText("Servis AC (sudah ada)").assertExists()
        click("Listrik Ringan")
        click("Lanjut")
        type("Harga mulai (Rp)", "100000")
        // A maximum below the minimum is refused on save and then corrected.
        type("Harga maksimal (Rp)", "50000")
        click("Saya menyetujui syarat dan ketentuan penyedia HoreHero.")
        click("Simpan")
        compose.waitForText("Harga maksimal harus lebih besar dari harga mulai.")
        type("Harga maksimal (Rp)", "150000")
        click("Simpan")
        compose.waitForText("Layanan Saya")
        show("Listrik Ringan")
        compose.onNodeWithText("Cuci AC").assertExists()
        // The first Ubah edits skill 201, whose price_max is checked below.
        compose.onAllNodesWithText("Ubah")[0].performScrollTo().tap()
        compose.waitForText("Ubah Layanan")
        click("Lanjut")
        type("Harga maksimal (Rp)", "200000")
        click("Saya menyetujui syarat dan ketentuan penyedia HoreHero.")
        click("Simpan")
        compose.waitForText("Layanan Saya")
        stub {
            assertEquals(200_000L, skills[201]!!.f["price_max"].toString().toDouble().toLong())
            // Skills 201 and 202 plus the added Listrik Ringan.
            assertEquals(3, skills.values.count { it.profileId == 101L })
        }
    }
}
