package com.example

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.stubs.StandIns
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the stand-in servers on loopback and points the app's address settings at them. */
internal fun startStandIns(): StandIns {
    val app = ApplicationProvider.getApplicationContext<Application>()
    return StandIns(File(app.filesDir, "catalog").apply { mkdirs() }).start(app)
}

/**
 * The start (README): `mvn -B test -Dtest=StartApp`. Starts the stand-ins, launches MainActivity
 * under Robolectric, prints the visible texts of the first screen and saves a picture of it as
 * target/start.png. Its name matches no test pattern, so CI's `mvn -B test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap(::texts)

    @Test fun start() {
        val standIns = startStandIns()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The bundled quiz is seeded in the background on first start.
            runCatching { compose.waitUntil(30_000) { compose.onAllNodesWithText("Pediatrics Starter Quiz").fetchSemanticsNodes().isNotEmpty() } }
            compose.waitForIdle()
            println("--- visible texts ---")
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::texts).forEach(::println)
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("--- picture: target/start.png ---")
        }
        standIns.stop()
    }
}
