/*
 * Launches MainActivity once under Robolectric and reports what it shows. It gathers every
 * semantics node with text, prints each text, and only in native graphics mode also draws the
 * decor view to a PNG.
 */
package com.dordatro.allhands

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: Robolectric, the app's host here, launches MainActivity as Android would, lets it
 * settle and prints the texts on screen. Where native graphics run (Linux x86_64; pom.xml turns
 * them on there for this class) it also writes the screen to target/start.png.
 * Run it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    /**
     * The rule is empty because ActivityScenario launches the activity; the rule is only used to
     * wait for idle and to find the composition's nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
        // A node's Text property is a list, so flatMap prints every text a node holds.
        rule.onAllNodes(SemanticsMatcher("has text") { SemanticsProperties.Text in it.config }).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println(it.text) }
        // Any graphics mode other than NATIVE ends the test here without a screenshot.
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's laid-out width and height, so drawing only works
            // once the view has been measured.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // PNG is lossless, so the quality value of 100 has no effect.
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: target/start.png")
    }
}
