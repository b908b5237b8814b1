/*
 * Unit tests for the household data functions, all run against the sample household built at a
 * fixed instant, so the board, turns and weeks come out the same on every run. Mutations return a
 * MutateResult: tests unwrap the new file with ok() and chain it into the next call, as in
 * complete then undo, or clone twice. error() unwraps an expected rejection message. The checks
 * cover the board, turn order, who may mark a chore, rewards and the ledger, person rules, input
 * checks, payouts, merging, period keys, and parsing and formatting.
 */
package com.dordatro.allhands

import com.dordatro.allhands.data.Balance
import com.dordatro.allhands.data.Chore
import com.dordatro.allhands.data.ChoreInput
import com.dordatro.allhands.data.Completion
import com.dordatro.allhands.data.HouseholdFile
import com.dordatro.allhands.data.MutateResult
import com.dordatro.allhands.data.PersonInput
import com.dordatro.allhands.data.Reward
import com.dordatro.allhands.data.Tombstones
import com.dordatro.allhands.data.addChore
import com.dordatro.allhands.data.addPerson
import com.dordatro.allhands.data.balanceFor
import com.dordatro.allhands.data.boardItems
import com.dordatro.allhands.data.canMark
import com.dordatro.allhands.data.clipLocation
import com.dordatro.allhands.data.clonePerson
import com.dordatro.allhands.data.completeChore
import com.dordatro.allhands.data.createSample
import com.dordatro.allhands.data.deletePerson
import com.dordatro.allhands.data.doneThisWeek
import com.dordatro.allhands.data.ensureAdmin
import com.dordatro.allhands.data.formatMoney
import com.dordatro.allhands.data.formatPoints
import com.dordatro.allhands.data.mergeFiles
import com.dordatro.allhands.data.openCompletions
import com.dordatro.allhands.data.openLedger
import com.dordatro.allhands.data.parseMoneyToCents
import com.dordatro.allhands.data.periodKey
import com.dordatro.allhands.data.recordPayout
import com.dordatro.allhands.data.roundPoints
import com.dordatro.allhands.data.suggestedJsonName
import com.dordatro.allhands.data.turnPerson
import com.dordatro.allhands.data.undoCompletion
import com.dordatro.allhands.data.updatePerson
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LogicTest {
    // Wednesday 10 January 2024, noon UTC.
    private val now = ZonedDateTime.of(2024, 1, 10, 12, 0, 0, 0, ZoneOffset.UTC)
    /**
     * The board and turn functions take a day, not an instant; here that day is Wednesday 10
     * January 2024.
     */
    private val date = now.toLocalDate()
    private val sample = createSample(now)

    /**
     * single throws if the id is missing or repeated, so a renamed sample chore fails loudly.
     */
    private fun HouseholdFile.chore(id: String): Chore = chores.single { it.id == id }
    /**
     * The cast throws for an Ok result, so a call that should have been rejected fails the test.
     */
    private fun MutateResult.error(): String = (this as MutateResult.Err).error
    /**
     * The arguments are positional. The third is the area, given blank here, which the validation
     * test shows being stored as "Other". Cadence is always "daily" unless a test copies it.
     */
    private fun input(title: String, assignees: List<String>, reward: Reward = Reward(), weekdays: List<Int> = emptyList(), mode: String = "turns") =
        ChoreInput(title, "", " ", "daily", weekdays, mode, assignees, reward, false)

    @Test
    fun boardSortsIntoSectionsWithStatusLines() {
        // Items are keyed by chore id, so a missing key means the chore is not on the board.
        val items = boardItems(sample, date, "all").associateBy { it.chore.id }
        assertEquals(setOf("c-dish", "c-counter"), items.values.filter { it.section == "done" }.map { it.chore.id }.toSet())
        assertEquals(listOf("c-mow"), items.values.filter { it.section == "when-needed" }.map { it.chore.id })
        assertFalse("paused chores stay off", "c-water" in items)
        // In each mode the status line names who is done and who is still open. In anyone mode it
        // names who did it, and in turns mode whose turn it is.
        assertEquals("Riley done · Avery, Quinn still open", items.getValue("c-bed").status)
        assertEquals("Done by Avery", items.getValue("c-dish").status)
        assertEquals("Sam's turn", items.getValue("c-trash").status)
        assertEquals("Anyone · Riley, Avery, Sam", items.getValue("c-vac").status)
        // 13 January 2024 is a Saturday, so c-lunch is dropped from that day's board.
        assertFalse("weekday chores are off at the weekend", boardItems(sample, LocalDate.of(2024, 1, 13), "all").any { it.chore.id == "c-lunch" })
    }

    @Test
    fun filterShowsAPersonOnlyTheTurnsTheyHold() {
        val sam = boardItems(sample, date, "p-sam").map { it.chore.id }.toSet()
        val jordan = boardItems(sample, date, "p-jordan").map { it.chore.id }.toSet()
        // c-counter and c-sheets show under both Sam and Jordan. c-trash and c-vac show only for
        // Sam, and c-mow only for Jordan.
        assertEquals(setOf("c-counter", "c-trash", "c-vac", "c-sheets"), sam)
        assertEquals(setOf("c-counter", "c-sheets", "c-mow"), jordan)
    }

    @Test
    fun turnsRotateOverVisibleAssigneesAndAsNeededTurnsFollowCompletions() {
        assertEquals("p-riley", turnPerson(sample, sample.chore("c-dog"), date)!!.id)
        // The turn moves one step per day: Riley on the 10th, Avery on the 11th.
        assertEquals("p-avery", turnPerson(sample, sample.chore("c-dog"), date.plusDays(1))!!.id)
        val rileyHidden = sample.copy(people = sample.people.map { if (it.id == "p-riley") it.copy(hidden = true) else it })
        // With Riley hidden, the rotation runs over the remaining visible assignees, so the same
        // day lands on Quinn rather than Avery.
        assertEquals("p-quinn", turnPerson(rileyHidden, sample.chore("c-dog"), date)!!.id)

        // The cadence in the copy replaces the "daily" that input() sets.
        val asNeeded = addChore(sample, input("Walk the dog", listOf("p-riley", "p-avery")).copy(cadence = "as-needed"), now).ok()
        val chore = asNeeded.chores.last()
        val done = completeChore(asNeeded, chore.id, "p-riley", now).ok()
        assertEquals("p-avery", turnPerson(done, chore, date)!!.id)
        val undone = undoCompletion(done, done.completions.last().id, now).ok()
        // For an as-needed chore the turn follows open completions, not the date. Riley's
        // completion passes the turn to Avery, and undoing it hands the turn back on the same day.
        assertEquals("p-riley", turnPerson(undone, chore, date)!!.id)
    }

    @Test
    fun onlyTheRightPersonMayMarkAChore() {
        assertTrue(canMark(sample, sample.chore("c-dog"), "p-riley", date))
        assertFalse("not their turn", canMark(sample, sample.chore("c-dog"), "p-avery", date))
        // c-dish is already done by Avery, and in anyone mode one completion closes it for
        // everybody.
        assertFalse("anyone: first one done closes it", canMark(sample, sample.chore("c-dish"), "p-riley", date))
        assertTrue("each: the others still may", canMark(sample, sample.chore("c-bed"), "p-avery", date))
        assertFalse("each: once per period", canMark(sample, sample.chore("c-bed"), "p-riley", date))
        assertFalse("not assigned", canMark(sample, sample.chore("c-bed"), "p-jordan", date))
        assertFalse("paused", canMark(sample, sample.chore("c-water"), "p-jordan", date))
        val caseyOnSheets = sample.copy(chores = sample.chores.map { if (it.id == "c-sheets") it.copy(assigneeIds = it.assigneeIds + "p-casey") else it })
        // Casey is added as an assignee but is hidden in the sample, and that alone blocks
        // marking.
        assertFalse("hidden", canMark(caseyOnSheets, caseyOnSheets.chore("c-sheets"), "p-casey", date))
        // completeChore applies the same rule and returns this message rather than recording
        // anything.
        assertEquals("That one is not open for this person.", completeChore(sample, "c-dog", "p-avery", now).error())
    }

    @Test
    fun completingRecordsTheRewardAndUndoingTombstonesBoth() {
        val done = completeChore(sample, "c-bath", "p-quinn", now).ok()
        val completion = done.completions.last()
        val entry = done.ledger.last()
        // The ledger entry points back to its completion, carries the reward text as its note, and
        // has 0 points.
        assertEquals(listOf(completion.id, "Choose Saturday breakfast", 0), listOf(entry.completionId, entry.note, entry.points))
        // Each successful mutation raises the revision by exactly one.
        assertEquals(sample.revision + 1, done.revision)
        val vac = completeChore(sample, "c-vac", "p-riley", now).ok()
        // Balance holds points then money in cents, so Riley ends at 0 points and 300 cents after
        // the vacuum.
        assertEquals(Balance(0, 300), balanceFor(vac, "p-riley"))
        assertEquals("Vacuum the living room", vac.ledger.last().note)
        val noReward = completeChore(sample, "c-dog", "p-riley", now).ok()
        // A chore with no reward adds a completion but no ledger row.
        assertEquals(sample.ledger.size, noReward.ledger.size)

        val undone = undoCompletion(done, completion.id, now).ok()
        assertTrue(openCompletions(undone).none { it.id == completion.id } && openLedger(undone).none { it.id == entry.id })
        // Undo keeps both records and lists their ids in the tombstones; openCompletions and
        // openLedger then leave them out.
        assertEquals(Tombstones(listOf(completion.id), listOf(entry.id)), undone.tombstones)
        // A second undo of the same completion finds it tombstoned and is rejected.
        assertEquals("That completion is already cleared.", undoCompletion(undone, completion.id, now).error())
    }

    @Test
    fun adminAndHiddenPersonRulesHold() {
        val file = household("Ben")
        // household("Ben") gives two people, Ada first and then Ben. edit keeps each name and
        // changes only the role and hidden flag.
        val (ada, ben) = file.people
        fun edit(id: String, role: String, hidden: Boolean) = updatePerson(file, id, PersonInput(if (id == ada.id) "Ada" else "Ben", role, 0, hidden, "keep", ""), now)
        assertEquals("The household needs at least one admin.", edit(ada.id, "member", false).error())
        assertEquals("Show another admin before hiding this one.", edit(ada.id, "admin", true).error())
        // Ben may become a hidden admin because Ada stays a visible admin.
        assertTrue(edit(ben.id, "admin", true) is MutateResult.Ok)
        val adaHidden = file.copy(people = file.people.map { if (it.id == ada.id) it.copy(hidden = true) else it })
        // With Ada already hidden, Ben as a hidden admin would leave no visible admin to sign in,
        // so both update and add refuse.
        assertEquals("A hidden admin cannot be the only one who can sign in.",
            updatePerson(adaHidden, ben.id, PersonInput("Ben", "admin", 0, true, "keep", ""), now).error())
        assertEquals("A hidden admin cannot be the only one who can sign in.",
            addPerson(adaHidden, PersonInput("Cy", "admin", 0, true, "keep", ""), now).error())
        // With the "set" action the PIN must be exactly four digits; "12a4" is rejected.
        assertEquals("A PIN is 4 digits, or leave it off.", addPerson(file, PersonInput("Cy", "member", 0, false, "set", "12a4"), now).error())
        assertEquals("The household needs at least one admin.", deletePerson(file, ada.id, now).error())
        // household() with no name gives a single person, whom the last-person rule keeps.
        assertEquals("Add another person before removing the last one.", household().let { deletePerson(it, it.people[0].id, now) }.error())
        // Ada was created first; people made in the same millisecond would be ordered by id.
        val members = file.copy(people = file.people.mapIndexed { i, p -> p.copy(role = "member", hidden = true, createdAt = "2024-01-0${i + 1}T00:00:00.000Z") })
        // No one is admin and everyone is hidden. ensureAdmin turns the earliest-created person
        // (Ada, 1 January) into a visible admin and leaves Ben a hidden member.
        assertEquals(listOf("admin" to false, "member" to true), ensureAdmin(members, now).people.map { it.role to it.hidden })
    }

    @Test
    fun pinsAreSetKeptAndCleared() {
        val file = household("Ben")
        val ben = file.people[1].id
        // The fifth and sixth arguments pick the PIN action ("set", "keep" or "clear") and its
        // value.
        fun pin(f: HouseholdFile, action: String, value: String) = updatePerson(f, ben, PersonInput("Ben", "member", 1, false, action, value), now).ok()
        val set = pin(file, "set", "4321")
        assertEquals("4321", set.people[1].pin)
        assertEquals("4321", pin(set, "keep", "").people[1].pin)
        assertEquals("", pin(set, "clear", "").people[1].pin)
    }

    @Test
    fun cloningAPersonPutsTheCopyOnTheSameLiveChores() {
        val once = clonePerson(sample, "p-sam", now).ok()
        val copy = once.people.last()
        // The copy's name gets a " copy" suffix, and it starts as a member with no PIN.
        assertEquals(listOf("Sam copy", "member", ""), listOf(copy.name, copy.role, copy.pin))
        assertTrue(once.chores.filter { "p-sam" in it.assigneeIds }.all { copy.id in it.assigneeIds })
        // "Sam copy" is already taken after the first clone, so the second clone gets " 2" added.
        assertEquals("Sam copy 2", clonePerson(once, "p-sam", now).ok().people.last().name)
    }

    @Test
    fun choresAndRewardsAreValidated() {
        val ids = listOf("p-jordan")
        // A title of only a space counts as no title.
        assertEquals("Name the chore.", addChore(sample, input(" ", ids), now).error())
        // Unknown ids are dropped, and with none left the chore is rejected.
        assertEquals("Assign at least one person.", addChore(sample, input("Dust", listOf("nobody")), now).error())
        assertEquals("Enter at least 1 point, or choose no reward.", addChore(sample, input("Dust", ids, Reward("points", 0)), now).error())
        assertEquals("Enter an amount, or choose no reward.", addChore(sample, input("Dust", ids, Reward("money")), now).error())
        assertEquals("Name the privilege, or choose no reward.", addChore(sample, input("Dust", ids, Reward("privilege", label = " ")), now).error())
        // The weekdays 5, 9, 1, 5 come back as [1, 5]: out of range removed, duplicates dropped,
        // sorted. The unknown id is dropped without an error because p-jordan remains.
        val added = addChore(sample, input("Dust", ids + "nobody", Reward("points", 3, 99, "x"), listOf(5, 9, 1, 5)), now).ok().chores.last()
        assertEquals(listOf(1, 5), added.weekdays)
        assertEquals(listOf("each", "Other"), listOf(added.mode, added.area))
        // For a points reward the money and label fields are reset, so 99 and "x" become 0 and "".
        assertEquals(Reward("points", 3, 0, ""), added.reward)
    }

    @Test
    fun payoutsLowerTheBalance() {
        assertEquals(Balance(2, 0), balanceFor(sample, "p-avery"))
        val paid = recordPayout(sample, "p-avery", 2, 50, "  ", now).ok()
        // Avery starts at 2 points and 0 cents. Paying 2 points and 50 cents leaves 0 and −50, so
        // money may go below zero.
        assertEquals(Balance(0, -50), balanceFor(paid, "p-avery"))
        // A blank note ("  ") is stored as "Payout".
        assertEquals("Payout", paid.ledger.last().note)
        assertEquals("Enter points or money to record.", recordPayout(sample, "p-avery", 0, 0, "", now).error())
        val gone = sample.copy(people = sample.people.map { if (it.id == "p-avery") it.copy(deletedAt = "2024-01-09T00:00:00.000Z") else it })
        // A payout is still accepted for a person who has a deletedAt stamp.
        assertTrue(recordPayout(gone, "p-avery", 1, 0, "", now) is MutateResult.Ok)
    }

    @Test
    fun mergeKeepsTheNewestRecordAndTombstonesWin() {
        // Remote renames Sam with an updatedAt far ahead of the local records, and carries
        // revision 7.
        val remote = sample.copy(revision = 7, people = sample.people.map { if (it.id == "p-sam") it.copy(name = "Samuel", updatedAt = "2099-01-01T00:00:00.000Z") else it })
        val local = undoCompletion(sample.copy(people = sample.people.map { if (it.id == "p-riley") it.copy(name = "Ri") else it }), "done-dish", now).ok()
        val merged = mergeFiles(local, remote)
        // The merged file has the remote's Samuel and the local's Ri, one rename from each side.
        assertEquals(listOf("Samuel", "Ri"), merged.people.filter { it.id in listOf("p-sam", "p-riley") }.map { it.name })
        // Remote still holds done-dish and led-dish, but the local tombstones remove them from the
        // merged file.
        assertTrue(merged.completions.none { it.id == "done-dish" } && merged.ledger.none { it.id == "led-dish" })
        assertEquals(7, merged.revision)
    }

    @Test
    fun periodKeysAndWeeklyCountsFollowTheWeekStart() {
        val wed = LocalDate.of(2024, 1, 3)
        // Wednesday 3 January 2024 falls in the week starting Sunday 31 December with weekStartsOn
        // 0, and in the week starting Monday 1 January with weekStartsOn 1.
        assertEquals("w:2023-12-31", periodKey("weekly", wed, 0))
        assertEquals("w:2024-01-01", periodKey("weekly", wed, 1))
        // Sunday 7 January is the last day of a Monday-start week, so it still keys to 1 January.
        assertEquals("w:2024-01-01", periodKey("weekly", LocalDate.of(2024, 1, 7), 1))
        assertEquals("m:2024-03", periodKey("monthly", LocalDate.of(2024, 3, 31), 0))
        // A one-off chore has one fixed key; as-needed and an unknown cadence both fall back to a
        // daily key.
        assertEquals(listOf("once", "d:2024-01-03", "d:2024-01-03"), listOf(periodKey("once", wed, 0), periodKey("as-needed", wed, 0), periodKey("odd", wed, 0)))

        // The stamp serves both as the completion's id and as its time; every one is Sam's.
        fun at(stamp: String) = Completion(stamp, "c-bed", "Make your bed", "p-sam", "Sam", "", stamp)
        val file = sample.copy(completions = listOf(at("2024-01-06T23:59:59.999Z"), at("2024-01-07T00:00:00.000Z"), at("2024-01-13T23:59:59.000Z"), at("bad")))
        // The week holding Wednesday 10 January runs Sunday 7 to Saturday 13. The stamp one
        // millisecond before midnight on the 6th is outside it, and "bad" cannot be parsed and is
        // not counted, so the 7th and the 13th make 2.
        assertEquals(2, doneThisWeek(file, "p-sam", now))
        // A Monday start makes the week 8 to 14 January, which drops the 7th and leaves 1.
        assertEquals(1, doneThisWeek(file.copy(settings = file.settings.copy(weekStartsOn = 1)), "p-sam", now))
    }

    @Test
    fun moneyAndPointsAreParsedAndFormatted() {
        // Commas and the "$" sign are stripped and missing cents fill with zeros, so "1,234.5" is
        // 123450 and "12." is 1200; blank input is 0 cents.
        assertEquals(listOf(123450, 1200, 0, 5), listOf("1,234.5", "12.", " ", "$0.05").map { parseMoneyToCents(it) })
        // Negative amounts and more than two decimals give null, not a rounded value.
        assertNull(parseMoneyToCents("-1"))
        assertNull(parseMoneyToCents("1.234"))
        // Points round to whole numbers, with halves going up: 2.5 is 3 and 2.4 is 2. Empty input
        // is 0.
        assertEquals(listOf(3, 0, 2), listOf("2.5", "", "2.4").map { roundPoints(it) })
        assertNull(roundPoints("many"))
        // Negative amounts put the minus sign U+2212 before the currency symbol.
        assertEquals("\u2212$15.05", formatMoney(-1505, "$"))
        // Only a count of 1 takes the singular "point"; other unit names are used as given.
        assertEquals(listOf("1 point", "2 points", "2 stars"), listOf(formatPoints(1, "points"), formatPoints(2, "points"), formatPoints(2, "stars")))
    }

    @Test
    fun suggestedNamesAndClippedLocations() {
        assertEquals("our-house.json", suggestedJsonName("C:\\Sync\\our-house.json"))
        assertEquals("all-hands.json", suggestedJsonName("/storage/.json"))
        assertEquals("all-hands.json", suggestedJsonName("Drive/notes.txt"))
        val long = "/" + "a".repeat(500) + "/end.json"
        // The input is 510 characters long and is cut to 400, keeping the end of the path behind a
        // leading ellipsis.
        assertEquals(400, long.clipLocation().length)
        assertTrue(long.clipLocation().startsWith("\u2026") && long.clipLocation().endsWith("/end.json"))
        // Surrounding spaces are trimmed before the length check.
        assertEquals("/x.json", "  /x.json ".clipLocation())
    }
}
