/*
 * Opens a provider's detail from a home card against the stub backend and walks its parts: the
 * media from links added to the skill, the trust point breakdown, the WhatsApp link, the
 * experience and review tabs, and back to home. The steps run inside onActivity, whose activity
 * gives the shadow that reads the WhatsApp intent and takes the screenshot.
 */
package com.teldedex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp")
class ProviderDetailScreenTest {
    private val backend = StubBackendRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun homeCardOpensTheDetailWithItsTabsMediaTrustPointsAndWhatsApp() {
        synchronized(backend.stub.state) {
            // Before launch and under the state's lock, adds a portfolio image as a full link and
            // the video as a bare path; these give the media whose descriptions are checked below.
            backend.stub.state.skills[201]!!.f += mapOf(
                "portfolio_urls" to listOf("${BuildConfig.API_BASE_URL}/static/banner-1.png"), "promotion_video_url" to "/static/promo.mp4"
            )
        }
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            compose.waitForText("Cuci AC")
            compose.onNodeWithText("Cuci AC").performClick()
            // The backend's detail replaces the list's copy.
            compose.waitForText("Cuci AC split semua merek")
            compose.onNodeWithContentDescription("Portofolio").assertExists()
            compose.onNodeWithContentDescription("Putar video promosi").assertExists()
            activity.screenshot("provider-detail")

            compose.onNodeWithText("Trust Point").performClick()
            compose.waitForText("Rincian Trust Point")
            compose.onNodeWithText("Kembali").performClick()
            compose.onNodeWithText("Chat WhatsApp").performClick()
            val whatsApp = shadowOf(activity).nextStartedActivity.dataString.orEmpty()
            // Only the start of the link is checked, up to the greeting and the provider's name.
            assertTrue(whatsApp, whatsApp.startsWith("https://wa.me/081211110002?text=Halo%20Budi%20Santoso"))

            compose.onNodeWithText("Pengalaman").performClick()
            compose.waitForText("Teknisi AC di bengkel pendingin 4 tahun")
            // The experience tab shows both the free text and a band label.
            compose.onNodeWithText("3-5 tahun").assertExists()
            compose.onNodeWithText("Ulasan").performClick()
            compose.waitForText("AC jadi dingin lagi, teknisinya rapi.")
            compose.waitForText("Cepat datang, harga sesuai.")

            // Back from the detail returns to home's list.
            activity.onBackPressedDispatcher.onBackPressed()
            compose.waitForText("Penyedia di sekitarmu")
        }
    }
}
