/*
 * Checks the home screen's provider list against a local HTTP server. The rule chain starts the
 * server before the Compose rule and stops it after. The list shows what /providers returns, a
 * category shortcut filters it, and a failed refresh leaves the cached list on screen and in
 * ProviderCacheStorage.
 */
package com.teldedex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teldedex.app.data.ProviderCacheStorage
import com.teldedex.app.model.ServiceProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    private val server = LocalServerRule().apply {
        reply(
            "/providers",
            """{"data":[
              {"id":"p1","provider_skill_id":"s1","name":"Budi Santoso","skill":"Servis AC","category":"Perbaikan","price_label":"75000"},
              {"id":"p2","provider_skill_id":"s2","name":"Siti Aminah","skill":"Bersih Rumah","category":"Rumah Tangga","price_label":"50000"}
            ]}"""
        )
        reply("/banners", """{"data":[]}""")
        reply("/service-categories", """{"data":[]}""")
    }
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    @Test
    fun launchShowsTheProvidersTheBackendReturns() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Budi Santoso")
        // The price_label 75000 is shown with a dot grouping the thousands.
        compose.onNodeWithText("Rp 75.000").assertExists()
        compose.scrollTo("Siti Aminah")
    }

    @Test
    fun categoryShortcutFiltersTheListAndSemuaResetsIt() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Budi Santoso")
        compose.onNodeWithText("Perbaikan").performClick()
        // The second provider's category is Rumah Tangga, so the Perbaikan filter drops it while
        // the first stays.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Siti Aminah").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Budi Santoso").assertExists()
        compose.onNodeWithText("Semua").performClick()
        compose.scrollTo("Siti Aminah")
    }

    @Test
    fun providerRefreshCachesTheListAndKeepsTheCacheWhenTheBackendFails() {
        val cache = ProviderCacheStorage(ApplicationProvider.getApplicationContext())
        // use closes this scenario, so the later launch gets a new activity that must load the
        // list again.
        ActivityScenario.launch(MainActivity::class.java).use { compose.waitForText("Budi Santoso") }
        assertEquals(listOf("Budi Santoso", "Siti Aminah"), cache.load().map(ServiceProvider::name))

        // From here /providers answers 500, while banners and categories still answer.
        server.reply("/providers", """{"message":"down"}""", status = 500)
        val served = server.server.requestCount
        ActivityScenario.launch(MainActivity::class.java)
        // Waits for three more requests than before the relaunch, as many as the routes
        // registered, so the failed /providers call is served before the checks.
        compose.waitUntil(30_000) { server.server.requestCount >= served + 3 }
        compose.waitForIdle()
        compose.onNodeWithText("Budi Santoso").assertExists()
        assertEquals(2, cache.load().size)
    }
}
