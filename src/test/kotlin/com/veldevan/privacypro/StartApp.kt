package com.veldevan.privacypro

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.veldevan.privacypro.testing.ProviderSignInStandIn
import com.veldevan.privacypro.testing.StubServer
import java.io.File

/**
 * The start command (README): starts the stand-in server (stubs/) unless one is running, launches
 * MainActivity under Robolectric, prints the text the screen
 * shows and writes a screenshot to target/screens/. `-Dclicks=Next,Skip` taps those labels in
 * turn, printing and saving the screen after each. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        StubServer.ensureStarted()
        show(0, "start")
        val clicks = System.getProperty("clicks").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        clicks.forEachIndexed { i, label ->
            rule.onAllNodesWithText(label)[0].performClick()
            rule.waitForIdle()
            // "Continue with Google/Facebook": the provider's stand-in answers, then the backend.
            if (ProviderSignInStandIn.answer(rule.activity, System.getProperty("oauthEmail") ?: "you@example.com")) {
                runCatching { rule.waitUntil(10_000) { rule.onAllNodesWithText(label).fetchSemanticsNodes().isEmpty() } }
            }
            show(i + 1, "after tapping \"$label\"")
        }
    }

    private fun show(step: Int, title: String) {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) texts += "[${it.text}]" }
            node.children.forEach { walk(it) }
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val file = File("target/screens/screen-$step.png").apply { parentFile.mkdirs() }
        // A software draw of the whole window: PixelCopy never answers under Robolectric.
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screen $step ($title): ${file.path}")
        texts.forEach { println("  $it") }
    }
}
