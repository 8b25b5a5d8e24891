/*
 * Tests the sponsor, balance, referral-list and referral-scan flows against a stub backend that is
 * fresh for each test. Each test logs in with loginAs, launches MainActivity and works through the
 * profile screens. It then checks either the texts on screen or the stub's own records through the
 * stub helper, which reads those records while holding a lock on the state object. Clicks first
 * scroll the row into view in the first scrollable container and then fire the click action.
 */
package com.teldedex.app

import android.app.AlertDialog
import android.widget.EditText
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teldedex.stubs.StubState
import org.junit.Assert.assertEquals
import org.junit.Rule
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(AndroidJUnit4::class)
class ReferralTest {
    private val backend = StubBackendRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * Runs the block against the stub's state while holding the lock on that state object, and
     * returns the block's result.
     */
    private fun <T> stub(block: StubState.() -> T): T = synchronized(backend.stub.state) { backend.stub.state.block() }
    /**
     * Finds the first user with this phone; it throws if no user has it.
     */
    private fun user(phone: String) = stub { users.values.first { it.phone == phone } }

    /**
     * The first node that can scroll to a child is taken as the screen's list; when exact is false
     * the text may be part of a longer label.
     */
    private fun scrollTo(text: String, exact: Boolean = true) =
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring = !exact))

    private fun click(text: String, exact: Boolean = true) {
        scrollTo(text, exact)
        // tap sends the click action, so an overlay or a shifting list cannot make the click miss.
        compose.onNodeWithText(text, substring = !exact).tap()
    }

    /** Waits until a message lands somewhere in the screen's list. */
    private fun see(text: String) = compose.waitUntil(30_000) { runCatching { scrollTo(text, exact = false) }.isSuccess }

    /**
     * Logs in before launch so the app starts with the stored profile, then opens the profile tab
     * and one of its rows.
     */
    private fun openAs(phone: String, row: String) {
        backend.loginAs(phone)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Profil").performClick()
        compose.waitForText("Profil Saya")
        click(row)
    }

    @Test
    fun userAcceptsTheSponsorTermsAndRegistersAsSponsor() {
        openAs("081211110001", "Daftar Sponsor")
        click("Saya Setuju")
        compose.waitForText("Nama lengkap")
        click("Simpan")
        compose.waitForText("Profil Saya")
        // After saving, the stub records the sponsor role for this user as pending.
        assertEquals("pending", stub { roleStatus(user("081211110001"), "sponsor") })
        compose.scrollTo("Terdaftar")
    }

    @Test
    fun sponsorSavesTheWithdrawalAccountAndIsToldTheMinimumWithdrawal() {
        openAs("081211110005", "Saldo Akun")
        compose.waitForText("Ringkasan Saldo Referral")
        // This account sees the sponsor income entry and not the provider balance, which the
        // provider test below checks from the other side.
        compose.onNodeWithText("Pendapatan Sponsor").assertExists()
        compose.onNodeWithText("Saldo Penyedia").assertDoesNotExist()
        compose.onNodeWithText("Nama bank").performTextReplacement("BRI")
        // A two-digit number is rejected; the ten-digit one below is accepted and stored under
        // bank_account_number.
        compose.onNodeWithText("Nomor rekening").performTextReplacement("12")
        compose.onNodeWithText("Nama pemilik rekening").performTextReplacement("Dewi Lestari")
        click("Simpan Rekening")
        see("Nomor rekening tidak valid.")
        compose.onNodeWithText("Nomor rekening").performTextReplacement("0987654321")
        click("Simpan Rekening")
        see("Rekening tersimpan dan menunggu verifikasi.")
        assertEquals("0987654321", user("081211110005").withdrawalAccount!!["bank_account_number"])
        // The button label holds more than these words, so it is matched as a substring.
        click("Tarik Dana", exact = false)
        see("Minimal penarikan")
    }

    @Test
    fun providerSeesTheProviderViewAndWithdrawsBothBalances() {
        openAs("081211110002", "Saldo Akun")
        compose.waitForText("Saldo Penyedia")
        compose.onNodeWithText("Saldo Referral").assertDoesNotExist()
        click("Tampilkan Form Rekening")
        compose.waitForText("Nama pemilik rekening")
        click("Tarik Dana", exact = false)
        see("sedang diproses")
        // One withdrawal is recorded with scope "combined", and its provider and referral parts
        // add up to 360000.
        assertEquals(listOf("combined" to 360_000L), stub { withdrawals.map { it.scope to it.providerPart + it.referralPart } })
    }

    @Test
    fun sponsorSeesReferredUsersByPeriodAndTheAffiliateSummary() {
        openAs("081211110005", "Pengguna Referral")
        compose.waitForText("Rina Wulandari")
        compose.waitForText("Kode referral: HHO100005")
        // Today's UTC date in ISO form, which the daily view is expected to show for a referred
        // user.
        val day = LocalDate.now(ZoneOffset.UTC).toString()
        compose.onNodeWithText(day).assertExists()
        click("Bulanan")
        // The monthly view shows only the first seven characters, year and month, and the full day
        // disappears.
        compose.waitForText(day.take(7))
        compose.onNodeWithText(day).assertDoesNotExist()
    }

    /** Scans a code on the edit-profile screen through the scanner stand-in's dialog. */
    private fun scanReferralQr(phone: String, code: String) {
        // A phone outside the seeded accounts, so loginAs registers it with this name and email.
        backend.loginAs(phone, name = "Uji Referral", email = "uji.referral@gmail.com")
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Profil").performClick()
        compose.onNodeWithText("Lengkapi Profil").performClick()
        compose.onNodeWithText("QR Referral").performScrollTo().performClick()
        compose.waitForIdle()
        // The QR action opens an AlertDialog whose view is an EditText; the code is typed there
        // and the positive button confirms it.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText(code)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun theScannedReferrerShowsAndIsAttachedWhenTheProfileIsSaved() {
        // The spaces around the code are expected to be trimmed before lookup, so the second
        // seeded user's name and ID appear.
        scanReferralQr("081277770011", " HHO100002 ")
        compose.waitForText("Nama: Budi Santoso")
        compose.onNodeWithText("ID: ${user("081211110002").id}").assertExists()
        compose.onNodeWithText("Simpan Profil").performScrollTo().performClick()
        compose.waitForText("Profil Saya")
        // Saving the profile attaches the scanned user as the new user's referrer in the stub.
        assertEquals(user("081211110002").id, user("081277770011").referrerId)
    }

    @Test
    fun anUnknownScannedCodeIsRefused() {
        scanReferralQr("081277770012", "HHO999999")
        compose.waitForText("Kode referral tidak ditemukan.")
        // Because the lookup was refused, no referrer name line appears.
        compose.onNodeWithText("Nama:", substring = true).assertDoesNotExist()
    }
}
