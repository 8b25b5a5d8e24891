package com.teldedex.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.ConsumerProfileStorage
import com.teldedex.app.data.PhoneOtpVerificationResult
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.stubs.StubBackend
import java.net.HttpURLConnection
import org.junit.rules.ExternalResource
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Runs the backend stand-in of stubs/backend on the host and port of BuildConfig.API_BASE_URL, fresh per test. */
class StubBackendRule : ExternalResource() {
    lateinit var stub: StubBackend

    override fun before() {
        allowPatchRequests()
        stub = StubBackend(BuildConfig.API_BASE_URL).start()
        IdlingRegistry.getInstance().register(ApplyStateWrites)
    }

    override fun after() {
        IdlingRegistry.getInstance().unregister(ApplyStateWrites)
        finishActivities()
        stub.stop()
    }
}

/**
 * The compose test resumes the app's coroutines on the IO thread they come back from, so their
 * state writes are made there; once the app's own sender of those writes is stale (a test before
 * left it), a write could stay unapplied, and Compose never got idle. Each idle check applies them.
 *
 * Then it measures what they left to measure, as a window's draw pass would: Compose asks for a
 * measure that changes no window size by invalidating its view, and Robolectric never draws, so the
 * compose test asks the window for a whole new layout instead. A dialog as wide as its content is
 * then measured at several widths again (ViewRootImpl tries the preferred dialog width first on
 * screens wider than that), a text field in it stores each width's text layout as it is measured,
 * a new measure is asked for at once, and Compose never got idle.
 */
@OptIn(ExperimentalComposeUiApi::class)
private object ApplyStateWrites : IdlingResource {
    override fun getName() = "ApplyStateWrites"
    override fun isIdleNow(): Boolean = true.also {
        Snapshot.sendApplyNotifications()
        val windowManager = ApplicationProvider.getApplicationContext<Context>().getSystemService(WindowManager::class.java)
        Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.flatMap(::composeRoots)
            .filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
    }
    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit
    private fun composeRoots(view: View): List<ViewRootForTest> =
        if (view is ViewRootForTest) listOf(view) else (view as? ViewGroup)?.children?.flatMap(::composeRoots)?.toList().orEmpty()
}

/**
 * On Android, HttpURLConnection sends PATCH; the JDK's, which serves it under Robolectric, refuses
 * the method. This adds PATCH to the JDK's list of allowed methods.
 */
@Suppress("UNCHECKED_CAST")
fun allowPatchRequests() {
    val field = HttpURLConnection::class.java.getDeclaredField("methods")
    val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe")
        .apply { isAccessible = true }.get(null) as sun.misc.Unsafe
    val base = unsafe.staticFieldBase(field)
    val offset = unsafe.staticFieldOffset(field)
    val methods = unsafe.getObject(base, offset) as Array<String>
    if ("PATCH" !in methods) unsafe.putObject(base, offset, methods + "PATCH")
}

/**
 * Logs in to the stand-in as the account with this phone (a seeded one, or a new one that is then
 * registered) through BackendApi's OTP calls, and stores the profile so the app starts logged in.
 */
fun StubBackendRule.loginAs(phone: String, name: String = "Pengguna Uji", email: String = ""): ConsumerProfile {
    BackendApi.requestConsumerPhoneOtp(phone)
    val otp = stub.lastOtp(phone)!!
    val profile = when (val result = BackendApi.verifyConsumerPhoneOtp(phone, otp)) {
        is PhoneOtpVerificationResult.LoggedIn -> result.profile
        is PhoneOtpVerificationResult.PhoneVerified -> BackendApi.registerWithPhone(phone, otp, name, email, null)
    }
    ConsumerProfileStorage(ApplicationProvider.getApplicationContext()).save(profile)
    return profile
}
