/*
 * UI tests of the board, marking and the Chores, People and Rewards pages, plus two builders other
 * tests share. household starts from createHousehold with Ada and adds each name as a member
 * through addPerson. Each test seeds a file with launchWith, acts through taps and typing, then
 * checks both what the screen shows and, with waitStored, what the app wrote back.
 * withCommaDecimals switches the default locale to German for a block and puts the old one back
 * even when the block throws, so amounts can be saved again under a comma separator.
 */
package com.dordatro.allhands

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import com.dordatro.allhands.data.ChoreInput
import com.dordatro.allhands.data.HouseholdFile
import com.dordatro.allhands.data.MutateResult
import com.dordatro.allhands.data.PersonInput
import com.dordatro.allhands.data.Reward
import com.dordatro.allhands.data.addChore
import com.dordatro.allhands.data.addPerson
import com.dordatro.allhands.data.balanceFor
import com.dordatro.allhands.data.createHousehold
import com.dordatro.allhands.data.createSample
import com.dordatro.allhands.data.livingPeople
import com.dordatro.allhands.data.openCompletions
import com.dordatro.allhands.data.openLedger
import java.util.Locale
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The cast throws ClassCastException when a mutation returns anything but Ok, which fails the
 * calling test at once.
 */
fun MutateResult.ok(): HouseholdFile = (this as MutateResult.Ok).file

/** Ada (admin), then each of [others] as a member. */
fun household(vararg others: String): HouseholdFile =
    others.fold(createHousehold("Home", "Ada")) { file, name -> addPerson(file, PersonInput(name, "member", 1, false, "keep", "")).ok() }

// Jobs 5 to 10: the board, marking, starter chores, chores, people and rewards.
class BoardJobsTest : AppHarness() {

    /** Runs [block] where a comma is the decimal separator. */
    private fun withCommaDecimals(block: () -> Unit) {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try { block() } finally { Locale.setDefault(locale) }
    }

    @Test
    fun todayShowsSectionsStatusCountsSearchAndFilter() {
        // Signed in as p-jordan, whose board shows the sample's sections and status lines.
        launchWith(createSample(), "p-jordan")
        waitFor("Maple Street")
        assertTrue(has("Open") && has("When needed") && has("Done"))
        assertTrue(has("Riley done · Avery, Quinn still open") && has("Done by Sam"))
        assertTrue(has("This week") && has("Riley 1") && has("Jordan 0"))
        type("Search chores", "lawn")
        // Searching filters after a recomposition, so the test waits for a chore to leave before
        // asserting what is left.
        waitGone("Make your bed")
        assertTrue(has("Mow the lawn"))
        replace("Search chores", "")
        // Tapping the person chip filters the board to that person's chores.
        tap("Sam")
        waitGone("Make your bed")
        assertTrue(has("Wipe the counters") && !has("Mow the lawn"))
    }

    @Test
    fun markingDoneRecordsTheRewardAndUndoRemovesBoth() {
        val base = household("Ben", "Cy")
        val ids = base.people.map { it.id }
        // One daily chore that each of the three people must do, worth 2 points, with ids[0]
        // signed in.
        launchWith(addChore(base, ChoreInput("Sweep", "", "Kitchen", "daily", emptyList(), "each", ids, Reward("points", 2), false)).ok(), ids[0])
        // People made in the same millisecond are listed by id, so the picker may start on Ben or Cy.
        val (first, second) = livingPeople(base).filter { it.id != ids[0] }.map { it.name }
        waitFor("Sweep")
        tap("Mark")
        // The first Mark records for the picker's starting person, not for the signed-in one, with
        // a single ledger row of 2 points.
        waitStored { f -> openLedger(f).map { it.personName } == listOf(first) && f.ledger.single().points == 2 }
        tap("Done for $second")
        tap("  Done")
        waitFor("Done · Ada, Ben, Cy")
        // After the picker's person, the second member and the signed-in person are done, three
        // completions and three ledger rows are stored.
        waitStored { openCompletions(it).size == 3 && openLedger(it).size == 3 }
        tap("Undo")
        waitStored { f -> openCompletions(f).none { it.personName == "Ada" } }
        tap("Undo")
        tap("Undo $second")
        waitFor("Each person · Ada, Ben, Cy")
        // The undone ledger rows end as three tombstones while openCompletions and openLedger list
        // nothing.
        waitStored { openCompletions(it).isEmpty() && openLedger(it).isEmpty() && it.tombstones.ledger.size == 3 }
    }

    @Test
    fun starterChoresGoToTheVisiblePeople() {
        val file = household()
        launchWith(file, file.people[0].id)
        waitFor("Add starter chores")
        tap("Add starter chores")
        waitFor("Make your bed")
        // Ada is the only visible person, so all six starter chores go to her alone.
        waitStored { f -> f.chores.size == 6 && f.chores.all { it.assigneeIds == listOf(file.people[0].id) } }
    }

    @Test
    fun choresAreAddedEditedClonedAndDeleted() {
        val file = household()
        launchWith(file, file.people[0].id)
        waitFor("Chores")
        tap("Chores")
        tap("Add chore")
        // Submitting the empty form shows the name error; the second attempt shows the assignee
        // error, and picking Ada lets it through.
        tap("Add chore", inDialog = true)
        waitFor("Name the chore.")
        type("Name", "Water plants")
        tap("Add chore", inDialog = true)
        waitFor("Assign at least one person.")
        tap("Ada", inDialog = true)
        tap("Add chore", inDialog = true)
        waitFor("1 in the household")
        tap("Edit")
        replace("Name", "Water the plants")
        tap("Save chore", inDialog = true)
        waitFor("Water the plants")
        tap("Edit")
        tap("Clone chore", inDialog = true)
        waitFor("Water the plants copy")
        // index 1 is the second Edit button, the copy's.
        tap("Edit", index = 1)
        tap("Delete chore", inDialog = true)
        // The first tap asks and the second, under the same label, confirms.
        tap("Delete chore", inDialog = true)
        waitGone("Water the plants copy")
        // A deleted chore stays in the file with deletedAt set, so only undeleted titles are
        // compared.
        waitStored { f -> f.chores.filter { it.deletedAt == null }.map { it.title } == listOf("Water the plants") }
        // A money reward keeps its amount when the form is saved again with comma decimals.
        tap("Edit")
        tap("Money", inDialog = true)
        type("Amount ($)", "12.50")
        tap("Save chore", inDialog = true)
        waitFor("$12.50", substring = true)
        // Reopening and saving under comma decimals must keep the amount at 12.50 rather than
        // misreading the prefilled text.
        withCommaDecimals { tap("Edit"); tap("Save chore", inDialog = true) }
        waitGone("Save chore")
        waitFor("$12.50", substring = true)
    }

    @Test
    fun peopleAreAddedEditedHiddenClonedAndRemoved() {
        val file = household()
        launchWith(file, file.people[0].id)
        waitFor("People")
        tap("People")
        tap("Add person")
        tap("Add person", inDialog = true)
        waitFor("Add a name.")
        type("Name", "Ben")
        type("PIN", "1234")
        tap("Add person", inDialog = true)
        waitFor("Member · PIN · 0 this week")
        tap("Edit")
        tap("Remove person", inDialog = true)
        tap("Remove person", inDialog = true)
        // Ada is the only admin, so removing her is refused and the dialog is cancelled.
        waitFor("The household needs at least one admin.")
        tap("Cancel", inDialog = true)
        tap("Edit", index = 1)
        tap("Remove PIN", inDialog = true)
        // The dialog's only toggle hides Ben, which the next step checks with the count of people
        // showing and hidden.
        tap(rule.onNode(isToggleable() and hasAnyAncestor(isDialog())))
        tap("Save person", inDialog = true)
        waitFor("1 showing · 1 hidden")
        // Hiding and removing the PIN are both written to the file.
        waitStored { f -> f.people.any { it.name == "Ben" && it.hidden && it.pin.isEmpty() } }
        tap("Edit", index = 1)
        tap("Clone onto the same chores", inDialog = true)
        waitFor("Ben copy")
        tap("Edit", index = 1)
        tap("Remove person", inDialog = true)
        tap("Remove person", inDialog = true)
        waitGone("Ben copy")
    }

    @Test
    fun payoutLowersTheBalanceAndAnEmptyOneIsRefused() {
        launchWith(createSample(), "p-jordan")
        waitFor("Rewards")
        tap("Rewards")
        waitFor("Recent")
        // p-jordan starts with 0 points and $15.00 to pay out.
        assertTrue(has("0 points · $15.00") && has("2 points · $0.00"))
        tap("Record payout")
        waitFor("Payout for Jordan")
        // Clearing the prefilled money leaves both amounts empty, which is refused.
        replace("Money", "")
        tap("Record payout", inDialog = true)
        waitFor("Enter points or money to record.")
        type("Money", "5")
        tap("Record payout", inDialog = true)
        // Paying $5 out of $15.00 leaves $10.00.
        waitFor("0 points · $10.00")
        // With comma decimals the prefilled amount pays out the whole balance.
        withCommaDecimals { tap("Record payout"); tap("Record payout", inDialog = true) }
        waitStored { balanceFor(it, "p-jordan").moneyCents == 0 }
    }
}
