// Stands for starting the app on a device: Android creates MyTgApp from the manifest, then the
// launcher activity (MainActivity), with the platform's part that Robolectric leaves out done by
// HostRunner. Run only by the start command (mvn -Pstart test): saves the first screen as
// <build dir>/start.png and prints the texts on it.
package org.zalnonix.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        ActivityScenario.launch<android.app.Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use { scenario ->
            compose.waitForIdle()
            val png = File(System.getProperty("buildDir", "target"), "start.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("${activity.javaClass.name} started; screenshot: $png")
            }
            println("Texts on screen:")
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)
}
