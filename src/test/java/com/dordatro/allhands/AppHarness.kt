/*
 * Base class for the UI tests: each test starts MainActivity under Robolectric with an empty
 * compose rule and drives it through semantics queries. State goes in by writing household.json
 * into the app's files directory and, optionally, the signed-in person into the allhands
 * preferences before launch, and comes back out by parsing that file again with Codec. Every wait
 * polls for up to ten seconds, and waitDone also idles the main looper on each poll so posted
 * results are delivered. Pickers are answered through the activity's Robolectric shadow with a
 * file Uri from the temp folder.
 */
package com.dordatro.allhands

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dordatro.allhands.data.Codec
import com.dordatro.allhands.data.HouseholdFile
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity under Robolectric and drives it the way a person does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    /**
     * An empty rule starts no activity, so launch or launchWith must run before any node query.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A fresh folder for each test, removed afterwards; picker answers and files a test writes
     * live here.
     */
    @get:Rule val temp = TemporaryFolder()
    lateinit var scenario: ActivityScenario<MainActivity>
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * launchWith writes the household here before launch, and waitStored reads it back.
     */
    val stored: File get() = File(app.filesDir, "household.json")

    // AndroidViewModelFactory keeps the first Application in a static field; each test has its own.
    @Before
    fun forgetFactory() {
        // Also called by a test that relaunches within itself, so the next ViewModelProvider
        // builds a new factory.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    /** A stored household and, if given, the person signed in on this device. */
    fun launchWith(file: HouseholdFile, personId: String? = null) {
        stored.writeText(Codec.toJson(file))
        // commit writes synchronously, so the signed-in person is saved before the activity
        // starts; mode 0 is private to the app.
        if (personId != null) app.getSharedPreferences("allhands", 0).edit().putString("activePersonId", personId).commit()
        launch()
    }

    /**
     * onActivity runs its block before returning, so found is set if an activity exists; otherwise
     * the !! throws.
     */
    fun activity(): Activity { var found: Activity? = null; scenario.onActivity { found = it }; return found!! }

    /**
     * Passes once at least one node matches; after 10,000 ms waitUntil throws and fails the test.
     */
    fun waitFor(matcher: SemanticsMatcher) = rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    fun waitFor(text: String, substring: Boolean = false) = waitFor(hasText(text, substring))
    fun waitGone(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    /** Waits for work that the view model hands back to the main thread, which waitUntil alone doesn't run. */
    fun waitDone(check: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); check() }
    /**
     * A missing file, or one Codec.parse returns null for, counts as not yet, because only a check
     * returning true ends the wait.
     */
    fun waitStored(check: (HouseholdFile) -> Boolean) = waitDone { stored.exists() && Codec.parse(stored.readText())?.let(check) == true }
    /**
     * Looks at the current tree without waiting.
     */
    fun has(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    fun button(text: String, inDialog: Boolean = false, index: Int = 0): SemanticsNodeInteraction {
        val matcher = hasText(text) and hasClickAction()
        // index counts among all matches; inDialog keeps only nodes under a dialog, for labels
        // such as "Add chore" that show on the page and in its dialog at once.
        return rule.onAllNodes(if (inDialog) matcher and hasAnyAncestor(isDialog()) else matcher)[index]
    }
    fun tap(text: String, inDialog: Boolean = false, index: Int = 0) = tap(button(text, inDialog, index))
    fun tap(node: SemanticsNodeInteraction) {
        // performScrollTo throws when the node has no scrollable ancestor, and that failure is
        // ignored so the click still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }
    /**
     * hasSetTextAction keeps the match to editable fields, so a heading or button with the same
     * words is skipped; onNode fails if two fields match.
     */
    fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())
    /**
     * performTextInput adds to what the field already holds, while replace clears it first.
     */
    fun type(label: String, text: String) = field(label).performTextInput(text)
    fun replace(label: String, text: String) = field(label).performTextReplacement(text)

    /** The newest intent that the app started. */
    fun lastStarted(): Intent = shadowOf(activity()).nextStartedActivity

    /** Answers the picker that the app just started with a file in the test's temp folder. */
    fun answerPicker(file: File): Intent {
        val shadow = shadowOf(activity())
        // The started intent is paired with its request code, so receiveResult can deliver the
        // result to the launcher that asked.
        val started = shadow.nextStartedActivityForResult
        // A file Uri points the app straight at the temp file, so a test can read what was written
        // and compare against file.path.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
        // Handed back so a test can check the picker's action and suggested name.
        return started.intent
    }
}
