/*
 * UI tests of the File page and what opens from it: settings, the shared JSON on a drive, backups,
 * restore, forgetting the device, the theme switch, About and the Guide. Most start from
 * openFilePage, which launches the sample signed in as p-jordan and opens the page through the
 * Settings icon. Pickers are answered with temp-folder files through answerPicker, so a test can
 * read what the app wrote, or write what another device would, and then check the stored household
 * with waitStored.
 */
package com.dordatro.allhands

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dordatro.allhands.data.ChoreInput
import com.dordatro.allhands.data.Reward
import com.dordatro.allhands.data.Codec
import com.dordatro.allhands.data.HouseholdViewModel
import com.dordatro.allhands.data.addChore
import com.dordatro.allhands.data.createHousehold
import com.dordatro.allhands.data.createSample
import java.time.LocalDate
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

// Jobs 11 to 18: the File page, the shared JSON, backup, restore, forgetting, theme, About and Guide.
class FileJobsTest : AppHarness() {

    private fun openFilePage() {
        launchWith(createSample(), "p-jordan")
        waitFor("Maple Street")
        rule.onNodeWithContentDescription("Settings").performClick()
        // Waiting for the form's button confirms the page is up before any field is touched.
        waitFor("Save settings")
    }

    @Test
    fun settingsAreSavedAndABlankNameIsRefused() {
        openFilePage()
        replace("Household name", "")
        tap("Save settings")
        waitFor("The household needs a name.")
        type("Household name", "Oak Lane")
        tap("Save settings")
        // The new name must show outside any text field, so it reached the screen beyond the form.
        waitFor(hasText("Oak Lane") and !hasSetTextAction())
        waitStored { it.settings.householdName == "Oak Lane" }
    }

    @Test
    fun sharedJsonIsCreatedOpenedAndRefreshed() {
        openFilePage()
        tap("Save JSON to a drive")
        val shared = temp.root.resolve("maple.json")
        val create = answerPicker(shared)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        // The create picker suggests all-hands.json; the chosen file's path then appears in an
        // editable field and in the file's own settings.jsonLocation.
        assertEquals("all-hands.json", create.getStringExtra(Intent.EXTRA_TITLE))
        waitFor("JSON saved. Copy the path and send it to the household.")
        waitFor(hasText(shared.path) and hasSetTextAction())
        assertEquals(shared.path, Codec.parse(shared.readText())!!.settings.jsonLocation)

        // Another device adds a chore to the shared file.
        val remote = Codec.parse(shared.readText())!!
        // Writing straight into the shared file plays the part of another device adding a chore.
        shared.writeText(Codec.toJson(addChore(remote, ChoreInput("Fold laundry", "", "Laundry", "daily", emptyList(), "each", listOf("p-jordan"), Reward(), false)).ok()))
        rule.onNodeWithContentDescription("Refresh").performClick()
        waitStored { f -> f.chores.any { it.title == "Fold laundry" } }

        val other = temp.newFile("other.json").apply { writeText(Codec.toJson(createHousehold("Pine Court", "Zed"))) }
        tap("Open shared file")
        answerPicker(other)
        waitFor("Opened the shared file.")
        // Opening another household keeps people from both, points jsonLocation at the new file,
        // and writes the merged result into it, which the next line checks.
        waitStored { f -> f.people.map { it.name }.containsAll(listOf("Zed", "Jordan")) && f.settings.jsonLocation == other.path }
        assertTrue(Codec.parse(other.readText())!!.chores.any { it.title == "Fold laundry" })
    }

    @Test
    fun backupIsWrittenAndItsPathCopiedAndShared() {
        openFilePage()
        tap("Download a backup")
        val backup = temp.root.resolve("backup.json")
        // The suggested backup name carries LocalDate.now(), so it changes with the day the test
        // runs.
        assertEquals("all-hands-backup-${LocalDate.now()}.json", answerPicker(backup).getStringExtra(Intent.EXTRA_TITLE))
        waitFor("Copy path")
        assertEquals("Maple Street", Codec.parse(backup.readText())!!.settings.householdName)
        tap("Copy path", inDialog = true)
        assertEquals(backup.path, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        tap("Share", inDialog = true)
        val chooser = lastStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Share opens a chooser whose wrapped send intent carries the backup's path as its text.
        assertEquals(backup.path, (chooser.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?)!!.getStringExtra(Intent.EXTRA_TEXT))
        tap("Done", inDialog = true)
        waitGone("Copy path")
    }

    @Test
    fun restoreWithAndWithoutABackupAndRefusesAFileThatIsNoHousehold() {
        openFilePage()
        tap("Restore from a backup")
        answerPicker(temp.newFile("junk.json").apply { writeText("{\"hello\": 1}") })
        // A JSON file that is no household is refused with a message and nothing is restored.
        waitFor("That file is not an All Hands household.")

        val sample = createSample()
        tap("Restore from a backup")
        answerPicker(temp.newFile("cedar.json").apply { writeText(Codec.toJson(sample.copy(settings = sample.settings.copy(householdName = "Cedar Row")))) })
        waitFor("Restore household")
        // Tapping the backup-first choice turns that step off, so Restore applies at once with no
        // second picker.
        tap("Download a backup first · Yes", inDialog = true)
        tap("Restore", inDialog = true)
        waitStored { it.settings.householdName == "Cedar Row" }

        tap("Restore from a backup")
        answerPicker(temp.newFile("pine.json").apply { writeText(Codec.toJson(createHousehold("Pine Court", "Zed"))) })
        waitFor("Restore household")
        tap("Restore", inDialog = true)
        val before = temp.root.resolve("before.json")
        // With the backup step left on, Restore first opens a create picker for the backup of the
        // current household.
        answerPicker(before)
        waitFor("Backup saved to ${before.path}. Household restored.")
        // The backup holds the household as it was before this restore, Cedar Row.
        assertEquals("Cedar Row", Codec.parse(before.readText())!!.settings.householdName)
        waitStored { it.settings.householdName == "Pine Court" }
    }

    @Test
    fun forgetThisDeviceClearsTheHouseholdPreferencesAndLink() {
        // A stored shared-file link lets the test check that forgetting clears the link as well.
        app.getSharedPreferences("allhands", 0).edit().putString("sharedUri", Uri.fromFile(temp.root.resolve("link.json")).toString()).commit()
        openFilePage()
        tap("Forget this device")
        tap("Forget this device")
        waitFor("Start the household")
        // Both the stored file and every allhands preference, the link included, must be gone.
        waitDone { !stored.exists() && app.getSharedPreferences("allhands", 0).all.isEmpty() }
        // A household set up before the forget's storage work is done stays, with its session.
        val vm = ViewModelProvider(activity() as ComponentActivity)[HouseholdViewModel::class.java]
        scenario.onActivity { vm.forget(); vm.setup("Birch House", "Ada") }
        // Waits until the view model scope has no running child jobs, so both the forget's and the
        // setup's work are finished.
        waitDone { vm.viewModelScope.coroutineContext[Job]!!.children.none() }
        assertEquals("Birch House", Codec.parse(stored.readText())!!.settings.householdName)
        // The later setup must win: its household is stored and shown, and its session stays.
        assertTrue(has("Birch House") && app.getSharedPreferences("allhands", 0).contains("activePersonId"))
    }

    @Test
    fun darkThemeSwitchStaysOnAfterARestart() {
        openFilePage()
        tap(rule.onNode(isToggleable()))
        rule.onNode(isToggleable()).assertIsOn()
        scenario.close()
        // Cleared again before relaunching, as at the start of a test.
        forgetFactory()
        openFilePage()
        // openFilePage writes the sample again, so the switch being on cannot come from the
        // household file.
        rule.onNode(isToggleable()).assertIsOn()
    }

    @Test
    fun aboutOpensFromTheGateAndTheHeaderAndOpensItsLinks() {
        // With no stored household the app opens on the gate.
        launch()
        waitFor("About and tip jar")
        tap("About and tip jar")
        waitFor("Tip jar")
        tap("Back")
        waitFor("Start the household")
        tap("Try a sample household")
        waitFor("Maple Street")
        rule.onNodeWithContentDescription("About").performClick()
        tap("Tip jar")
        // Each link starts a view intent with its own Uri; the email link uses mailto.
        assertEquals(Uri.parse("https://vendor.example/tip"), lastStarted().data)
        tap("Email Example Vendor")
        assertEquals("mailto", lastStarted().data!!.scheme)
        tap("vendor.example")
        assertEquals(Uri.parse("https://vendor.example"), lastStarted().data)
        // Now intents resolve only against installed activities, so the next view intent finds
        // none, openExternal returns false, and the page shows its message.
        shadowOf(app).checkActivities(true)
        tap("Tip jar")
        waitFor("Nothing on this device could open the tip jar.")
        tap("Back")
        waitFor("Open")
        // Back returns to the board, and the About page is gone.
        assertFalse(has("Tip jar"))
    }

    @Test
    fun guideOpensFromTheGateAndTheHeaderAndCloses() {
        launch()
        waitFor("How this stays fair")
        // Found by its text alone rather than through button().
        tap(rule.onNode(hasText("How this stays fair")))
        waitFor("How All Hands works")
        tap("Close", inDialog = true)
        waitGone("How All Hands works")
        tap("Try a sample household")
        waitFor("Maple Street")
        rule.onNodeWithContentDescription("Guide").performClick()
        waitFor("How All Hands works")
        tap("Close", inDialog = true)
        waitGone("How All Hands works")
    }
}
