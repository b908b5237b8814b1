/*
 * Drives the app's entry screen and how it keeps a household, through UI tests built on
 * AppHarness. Each test launches the activity, either with nothing saved or with a prepared
 * household through launchWith, then types, taps and waits for visible text. Results are checked
 * on screen and also in what was saved: waitStored looks at the stored household, and the
 * "allhands" shared preferences are read directly. Two tests close the scenario and launch again
 * to check what survives a restart.
 */
package com.dordatro.allhands

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import com.dordatro.allhands.data.Codec
import com.dordatro.allhands.data.createSample
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

// Jobs 1 to 4 and 19: the start, the gate and keeping the data.
class GateJobsTest : AppHarness() {

    @Test
    fun startShowsTheGateWithoutAHouseholdAndTheBoardWithOne() {
        launch()
        waitFor("Start the household")
        // The first scenario is closed before launchWith starts a second activity over the sample
        // household.
        scenario.close()
        launchWith(createSample(), "p-jordan")
        waitFor("Maple Street")
        // With a household the gate's heading is gone, so the board and the gate never show
        // together.
        assertTrue(has("Today") && !has("Start the household"))
    }

    @Test
    fun createHouseholdMakesTheAdminAndWritesTheFile() {
        launch()
        waitFor("Start the household")
        type("Household name", "Birch House")
        // With only the household name filled in, the create button stays disabled; typing "Your
        // name" next is what lets the tap go through.
        button("Create household").assertIsNotEnabled()
        type("Your name", "Ada")
        tap("Create household")
        waitFor("Household created.", substring = true)
        assertTrue(has("Birch House") && has("People"))
        // single() throws unless exactly one person was saved, so the check also proves the new
        // household holds only its creator, as admin.
        waitStored { it.settings.householdName == "Birch House" && it.people.single().let { p -> p.name == "Ada" && p.role == "admin" } }
    }

    @Test
    fun sampleHouseholdSignsInAsJordan() {
        launch()
        waitFor("Try a sample household")
        tap("Try a sample household")
        waitFor("Maple Street")
        assertTrue(has("Make your bed") && has("Chores"))
        assertTrue(has("J"))
    }

    @Test
    fun signInAsksForAPinHidesHiddenPeopleAndSwitchesAndLeaves() {
        val sample = createSample()
        // Only Sam gets PIN 1234 in this copy, so signing in as Sam asks for it; Casey, hidden in
        // the sample, must not appear on the gate.
        launchWith(sample.copy(people = sample.people.map { if (it.id == "p-sam") it.copy(pin = "1234") else it }))
        waitFor("Who's here?")
        assertFalse(has("Casey"))
        tap("Sam")
        type("PIN for Sam", "9999")
        tap("Sign in")
        waitFor("That PIN does not match.")
        // replace swaps the field's text rather than appending to the wrong PIN already typed.
        replace("PIN for Sam", "1234")
        tap("Sign in")
        // Signing in with the right PIN brings up the "S" text, and tapping it opens the switch
        // dialog.
        waitFor("S")
        tap("S")
        waitFor("Switch person")
        // Riley's name can also show outside the dialog, so the matcher takes only a clickable
        // node inside a dialog.
        rule.onNode(hasText("Riley") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        waitFor("R")
        tap("R")
        // inDialog limits the tap to the dialog's copy of the label.
        tap("Leave the board", inDialog = true)
        waitFor("Who's here?")
    }

    @Test
    fun openingASharedFileOnTheGateTakesItsHousehold() {
        launch()
        waitFor("Open shared file")
        tap("Open shared file")
        // The file is written only after the tap. answerPicker hands it to the pending picker and
        // returns the intent the app sent, which must be an open-document request.
        val shared = temp.newFile("shared.json").apply { writeText(Codec.toJson(createSample())) }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answerPicker(shared).action)
        waitFor("Who's here?")
        assertTrue(has("Look in ${shared.path}") && has("Jordan"))
        // The stored jsonLocation must be the picked file's path, the same text the gate shows
        // after "Look in".
        waitStored { it.settings.jsonLocation == shared.path }
    }

    @Test
    fun keepsHouseholdSessionAndFilterAcrossARestart() {
        launch()
        waitFor("Try a sample household")
        tap("Try a sample household")
        waitFor("Maple Street")
        tap("Riley")
        // Tapping Riley sets the board filter. The test waits for the preference write so the
        // restart does not run ahead of it.
        waitDone { app.getSharedPreferences("allhands", 0).getString("personFilter", null) == "p-riley" }
        waitStored { it.settings.householdName == "Maple Street" }
        scenario.close()
        forgetFactory()
        launch()
        waitFor("Maple Street")
        // After the relaunch the Riley filter is still selected, and the signed-in person is still
        // Jordan, the person the sample household signs in as.
        button("Riley").assertIsSelected()
        assertEquals("p-jordan", app.getSharedPreferences("allhands", 0).getString("activePersonId", null))
    }
}
