/*
 * The app's start (README): Robolectric is the host. Starts the stand-in backend in-process, points
 * the app at it, launches the real MainActivity and writes what the screen shows: a PNG of the
 * window (target/start/screen.png) and the visible texts on stdout. Run it with
 * `mvn -q test -Dtest=AppStart -Dredirect.test.output=false`; the normal test
 * run leaves it out, since its name is not a test name.
 */
package com.garvalin.attendance.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.garvalin.attendance.MainActivity
import com.garvalin.attendance.stub.StubBackend
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val backend = StubBackend().start()
        System.setProperty("attendance.api.url", backend.baseUrl)
        println("Stand-in backend: ${backend.baseUrl}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(20_000) {
                compose.onAllNodes(hasSetTextAction() or hasText("Log in")).fetchSemanticsNodes().isNotEmpty()
            }
            compose.waitForIdle()
            val out = File("target/start/screen.png").apply { parentFile.mkdirs() }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: ${out.absolutePath}")
            println("Visible texts:")
            visibleTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        }
        backend.stop()
    }

    private fun visibleTexts(node: SemanticsNode): List<String> {
        val own = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[field] $it" })
        return own + node.children.flatMap { visibleTexts(it) }
    }
}
