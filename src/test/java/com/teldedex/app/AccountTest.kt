/*
 * Robolectric UI tests that drive MainActivity through the account flows: phone OTP login,
 * registering a new number, Google sign-in through a dialog, the profile with its referral QR,
 * editing the profile with a new photo and phone, deleting the account, and logging out. The
 * backend rule is the outer rule of a RuleChain around an empty compose rule. Each test launches
 * the activity itself and finds nodes by their visible text. Results are checked on the screen, in
 * ConsumerProfileStorage and in the backend's state. That state is read while holding its monitor,
 * so the checks do not race the app's background calls.
 */
package com.teldedex.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.EditText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teldedex.app.data.ConsumerProfileStorage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest {
    /**
     * Outer rule, so the backend is ready before the compose rule starts and is still up while
     * that rule finishes.
     */
    private val backend = StubBackendRule()
    /**
     * An empty compose rule, because each test starts MainActivity itself through
     * ActivityScenario, often after seeding the backend.
     */
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * A getter, so every access builds a new storage object and load() reads whatever is persisted
     * at that moment.
     */
    private val storage get() = ConsumerProfileStorage(ApplicationProvider.getApplicationContext())

    /**
     * Opens the profile tab, then waits for the profile heading so the steps that follow find its
     * rows.
     */
    private fun openProfile() {
        compose.onNodeWithText("Profil").performClick()
        compose.waitForText("Profil Saya")
    }

    /**
     * Logs in before the launch, so the app starts already signed in with that number.
     */
    private fun openProfileAsRinaAndTap(row: String) {
        backend.loginAs("081211110001")
        ActivityScenario.launch(MainActivity::class.java)
        openProfile()
        compose.scrollTo(row)
        compose.onNodeWithText(row).tap()
    }

    /**
     * Without wrongOtpFirst the OTP field starts empty, so the replacement below behaves like
     * plain typing.
     */
    private fun loginByPhone(phone: String, wrongOtpFirst: Boolean = false) {
        compose.onNodeWithText("Masuk dengan Nomor HP").performClick()
        compose.onNodeWithText("Nomor HP").performTextInput(phone)
        // Matching is case-sensitive. The earlier "Masuk dengan" button opens the phone form, and
        // this "Masuk Dengan" button submits it.
        compose.onNodeWithText("Masuk Dengan Nomor HP").performClick()
        compose.waitForText("Kode OTP")
        if (wrongOtpFirst) {
            // Builds an OTP that can never match: the last code plus one, wrapped at one million
            // and zero-padded to six digits, so "000123" becomes "000124" and "999999" becomes
            // "000000". Fails if no OTP was sent to the number.
            compose.onNodeWithText("Kode OTP").performTextInput("%06d".format((backend.stub.lastOtp(phone)!!.toInt() + 1) % 1_000_000))
            compose.onNodeWithText("Verifikasi OTP").performClick()
            compose.waitForText("OTP salah.")
        }
        // Replaces the field instead of typing, so any wrong code entered earlier is overwritten.
        compose.onNodeWithText("Kode OTP").performTextReplacement(backend.stub.lastOtp(phone)!!)
        compose.onNodeWithText("Verifikasi OTP").performClick()
    }

    @Test
    fun guestLogsInByPhoneOtp() {
        // Starts as a guest, because no loginAs call comes first.
        ActivityScenario.launch(MainActivity::class.java)
        openProfile()
        loginByPhone("081211110001")
        compose.waitForText("Rina Wulandari")
        compose.onNodeWithText("rina.wulandari@gmail.com").assertExists()
        assertEquals("Rina Wulandari", storage.load().name)
    }

    @Test
    fun aNewNumberIsRegisteredAfterItsOtpAndAWrongOtpIsRefused() {
        ActivityScenario.launch(MainActivity::class.java)
        openProfile()
        // The number is not seeded, so a correct OTP registers it and leads to the
        // profile-completion form.
        loginByPhone("081277770001", wrongOtpFirst = true)
        compose.waitForText("Lengkapi Profil")
        assertTrue(storage.load().isLoggedIn)
        // Reads the last of the users' values, so the check relies on the newly registered user
        // coming last in the map's iteration order.
        assertEquals("081277770001", synchronized(backend.stub.state) { backend.stub.state.users.values.last().phone })
    }

    @Test
    fun guestSignsInWithAGoogleAccount() {
        ActivityScenario.launch(MainActivity::class.java)
        openProfile()
        compose.onNodeWithText("Masuk dengan Google").performClick()
        // Lets the click settle, so the sign-in dialog exists before the latest dialog is looked
        // up.
        compose.waitForIdle()
        // Casting the dialog's view to EditText means the dialog's whole content is a single text
        // field where the email is typed.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText("dian.pertiwi@gmail.com")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        compose.waitForText("Dian Pertiwi")
        assertEquals("dian.pertiwi@gmail.com", storage.load().email)
    }

    @Test
    fun profileShowsTheFreshAccountAndItsReferralQr() {
        backend.loginAs("081211110001")
        // The name is changed on the backend after login but before launch, so the screen shows it
        // only if the profile is reloaded from the backend, and storage keeps it only if that
        // reload is saved.
        synchronized(backend.stub.state) { backend.stub.state.users.values.first { it.phone == "081211110001" }.name = "Rina W." }
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            openProfile()
            compose.waitForText("Rina W.")
            compose.onNodeWithText("081211110001").assertExists()
            compose.onNodeWithText("QR Referral").performClick()
            // The QR is found by a content description that carries the account's referral code.
            compose.onNodeWithContentDescription("QR HHO100001").assertExists()
            activity.screenshot("profile-qr")
        }
        assertEquals("Rina W.", storage.load().name)
    }

    @Test
    fun userEditsTheProfileAndVerifiesANewPhoneByOtp() {
        // A new number with a name and email, so the profile starts incomplete and still offers
        // the completion form.
        backend.loginAs("081277770002", name = "Uji Coba", email = "uji.coba@gmail.com")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        openProfile()
        compose.onNodeWithText("Lengkapi Profil").performClick()
        // The photo picker (a device part) answers with a picked picture.
        val image = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "foto.png").apply {
            // A 900×700 PNG written to the cache directory, for the photo picker's answer to point
            // at.
            outputStream().use { Bitmap.createBitmap(900, 700, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        compose.onNodeWithText("Pilih Foto").performClick()
        // Answers the activity the app started for a result with RESULT_OK and the file's URI.
        scenario.onActivity { shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image))) }
        // Waits up to 30 seconds for the picked photo to appear on the form.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Foto profil").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Nama lengkap").performTextReplacement("Uji Baru")
        // An invalid email first, so the form's validation error is checked before the valid save.
        compose.onNodeWithText("Email").performTextReplacement("bukan-email")
        compose.onNodeWithText("Simpan Profil").performScrollTo().performClick()
        compose.waitForText("Format email tidak valid.")
        compose.onNodeWithText("Email").performTextReplacement("uji.baru@gmail.com")
        // Changing the phone stops the save until the new number is verified by OTP.
        compose.onNodeWithText("Nomor HP").performTextReplacement("081277770003")
        compose.onNodeWithText("Simpan Profil").performScrollTo().performClick()
        compose.waitForText("Verifikasi nomor HP baru dengan OTP.")
        compose.onNodeWithText("Kirim OTP ke Nomor HP").performScrollTo().performClick()
        compose.waitForText("Kode OTP")
        compose.onNodeWithText("Kode OTP").performTextInput(backend.stub.lastOtp("081277770003")!!)
        compose.onNodeWithText("Verifikasi Nomor HP").performScrollTo().performClick()
        // Verification is done once its button is gone; only then does saving go through.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Verifikasi Nomor HP").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Simpan Profil").performScrollTo().performClick()
        compose.waitForText("Profil Saya")
        compose.waitForText("Uji Baru")
        compose.onNodeWithText("Profil Lengkap").assertExists()
        val user = synchronized(backend.stub.state) { backend.stub.state.users.values.last() }
        assertEquals(listOf("Uji Baru", "081277770003", "uji.baru@gmail.com"), listOf(user.name, user.phone, user.email))
        // A PNG was picked but a JPEG data URL is expected, so the app re-encodes the photo before
        // sending it.
        assertTrue(user.photoUrl.startsWith("data:image/jpeg;base64,"))
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    fun userDeletesTheAccountWithTheDeletionOtp() {
        openProfileAsRinaAndTap("Hapus Akun")
        compose.waitForText("Hapus akun?")
        // The code is read right after the dialog shows, so opening the deletion dialog has
        // already sent an OTP to the account's phone.
        compose.onNodeWithText("Kode OTP").performTextInput(backend.stub.lastOtp("081211110001")!!)
        compose.onNodeWithText("Hapus Akun Permanen").performClick()
        compose.waitForText("Masuk dengan Nomor HP")
        assertFalse(storage.load().isLoggedIn)
        // The account is only flagged as deleted in the backend; it is not removed from the user
        // map.
        assertTrue(synchronized(backend.stub.state) { backend.stub.state.users.values.first { it.phone == "081211110001" }.deleted })
    }

    @Test
    fun userLogsOutAndALateProfileReloadIsDropped() {
        backend.loginAs("081211110001")
        // Holding the stand-in's state keeps Profil's reload waiting until the logout is done.
        synchronized(backend.stub.state) {
            // Everything up to the logout runs while the test holds the backend state's lock.
            ActivityScenario.launch(MainActivity::class.java)
            openProfile()
            compose.scrollTo("Keluar")
            compose.onNodeWithText("Keluar").performClick()
            compose.waitForText("Masuk dengan Nomor HP")
        }
        // Released, the reload returns; it has time to store the old login again, which it must not.
        runCatching { compose.waitUntil(3_000) { storage.load().isLoggedIn } }
        compose.onNodeWithText("Masuk dengan Nomor HP").assertExists()
        assertFalse(storage.load().isLoggedIn)
    }
}
