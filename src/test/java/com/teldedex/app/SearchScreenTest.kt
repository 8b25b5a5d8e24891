/*
 * Tests the search screen against a stub backend, covering a free-text search, category and detail
 * filtering, and an area filter driven by a saved location. Each test launches MainActivity and
 * opens search from the home screen, then types or clicks and waits for a result count text such
 * as "6 penyedia". One test also saves a screenshot and checks how back navigation behaves.
 * Another reads the order of provider names from the semantics tree to check that results are
 * sorted by distance.
 */
package com.teldedex.app

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode lets screenshot draw real pixels into the PNG, and the qualifier sets a
 * 360dp by 1200dp window.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp")
class SearchScreenTest {
    private val backend = StubBackendRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private fun openSearch() {
        // The home text is matched as a substring; once it shows, the search tab can be clicked
        // and its prompt waited for.
        compose.waitForText("pekerjaan")
        compose.onNodeWithText("Cari").performClick()
        compose.waitForText("Ceritakan kebutuhanmu")
    }

    @Test
    fun aiDescriptionFindsTheProviderAndBackLeavesItsDetailForSearch() {
        // onActivity runs the block with the live activity, which the screenshot and the back
        // dispatcher need.
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            openSearch()
            // onNode requires exactly one node with a set-text action, so the search screen must
            // have a single text field.
            compose.onNode(hasSetTextAction()).performTextInput("Tolong cuci AC besok pagi di Jagakarsa")
            compose.onNodeWithText("Cari").performClick()
            // The description is expected to come back as a category, skill and time label that
            // narrows the results to one provider.
            compose.waitForText("Perbaikan - Cuci AC - besok pagi")
            compose.waitForText("1 penyedia")
            activity.screenshot("search-ai")
            compose.onNodeWithText("Rp75.000 - Rp150.000").performClick()
            compose.waitForText("Cuci AC split semua merek")
            activity.onBackPressedDispatcher.onBackPressed()
            // Back from the provider detail returns to the search prompt, not to home.
            compose.waitForText("Ceritakan kebutuhanmu")
        }
    }

    @Test
    fun categoryTabAndDetailChipNarrowTheResults() {
        ActivityScenario.launch(MainActivity::class.java)
        openSearch()
        compose.waitForText("6 penyedia")
        // The tabs are the backend's categories.
        compose.onNodeWithText("Perbaikan").performClick()
        compose.waitForText("3 penyedia")
        // After the category tab is chosen, a provider from another category is no longer
        // composed.
        assertTrue(compose.onAllNodesWithText("Siti Aminah").fetchSemanticsNodes().isEmpty())
        // The first chip with this text narrows the three results to one, shown by its price
        // range.
        compose.onAllNodesWithText("Cuci AC").onFirst().performClick()
        compose.waitForText("1 penyedia")
        compose.onNodeWithText("Rp75.000 - Rp150.000").assertExists()
    }

    @Test
    fun areaFilterFollowsTheGpsNamesSkipsBlankOnesAndResultsSortByDistance() {
        // The place Home saved last: in Pejaten (Siti's area), no district name.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("dashboard_location", Context.MODE_PRIVATE).edit()
            .putString("city_name", "Kota Jakarta Selatan").putString("district_name", "").putString("village_name", "CIPEDAK")
            .putString("latitude", "-6.2771").putString("longitude", "106.8291").commit()
        // The saved place has a city and village but a blank district name, and coordinates stored
        // as strings.
        ActivityScenario.launch(MainActivity::class.java)
        openSearch()
        compose.waitForText("4 penyedia di Kota Jakarta Selatan")
        val names = compose.screenTexts().filter { it == "Siti Aminah" || it == "Budi Santoso" }
        // Each name appears twice among the texts, and the nearer provider comes first.
        assertTrue(names.toString(), names == listOf("Siti Aminah", "Siti Aminah", "Budi Santoso", "Budi Santoso"))
        compose.onNodeWithText("Kecamatan").performClick()
        // A blank district cannot filter, so all six providers show with the no-location note.
        compose.waitForText("6 penyedia (lokasi belum tersedia)")
        compose.onNodeWithText("Kelurahan").performClick()
        // The village filter matches no provider, and the empty-radius message is shown.
        compose.waitForText("0 penyedia di CIPEDAK")
        compose.onAllNodesWithText("Belum ada penyedia di radius ini", substring = true).onFirst().assertExists()
    }
}
