package com.teldedex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the app from MainActivity under Robolectric, against the backend
 * stand-in. It leaves target/screenshots/start.png and prints the texts on the screen.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class AppStart {
    private val backend = StubBackendRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun start() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            // The list shows once a provider card (its "N pekerjaan" rating row) is there.
            compose.waitForText("pekerjaan")
            val file = activity.screenshot("start")
            println("Screenshot: ${file.absolutePath}")
            println("Texts on the screen:")
            compose.screenTexts().forEach { println("  $it") }
        }
    }
}
