package com.teldedex.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToString
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import java.io.File
import org.robolectric.Shadows.shadowOf

/**
 * Finishes every activity a test left open: a live composition (a focused text field's cursor,
 * say) would otherwise keep the tests after it from ever getting idle.
 */
fun finishActivities() {
    val monitor = ActivityLifecycleMonitorRegistry.getInstance()
    Stage.values().flatMap { monitor.getActivitiesInStage(it) }.forEach { it.finish() }
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Clicks the node by its click action, not by a touch at its place: a message's snackbar may lie
 * over it, or a reload that lands mid-tap may move it away from the touch.
 */
fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

/** Waits until a node with this text is composed. */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 30_000) = waitUntil(timeoutMillis) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

/** Scrolls the screen's list until the node with this text is composed. */
fun ComposeTestRule.scrollTo(text: String) =
    onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring = true))

/** Draws the activity's window into a PNG file (with Robolectric's native graphics) and returns it. */
fun Activity.screenshot(name: String): File {
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val file = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** The texts on the screen, top to bottom, one per line. */
fun ComposeTestRule.screenTexts(): List<String> =
    onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
        val texts = mutableListOf<String>()
        fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::walk)
        }
        walk(root)
        texts
    }
