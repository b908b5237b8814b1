/*
 * Unit tests of Codec with no Android runtime: parse must return null for text that is no version
 * 1 household, must correct or drop bad fields rather than fail, and toJson then parse must give
 * back an equal file. person is a minimal valid entry reused inside larger documents.
 */
package com.dordatro.allhands

import com.dordatro.allhands.data.Codec
import com.dordatro.allhands.data.Reward
import com.dordatro.allhands.data.createSample
import com.dordatro.allhands.data.undoCompletion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CodecTest {
    private val person = """{"id": "p2", "name": "Bo", "role": "admin"}"""

    @Test
    fun refusesWhatIsNoHousehold() {
        // In turn: text that is not JSON, a top-level array, a version other than 1 with otherwise
        // valid content, no people, and a people list whose only entry has a numeric id and no
        // role.
        assertNull(Codec.parse("not json"))
        assertNull(Codec.parse("[]"))
        assertNull(Codec.parse("""{"version": 2, "people": [$person], "chores": []}"""))
        assertNull(Codec.parse("""{"version": 1, "chores": []}"""))
        assertNull(Codec.parse("""{"version": 1, "people": [{"id": 7, "name": "Ada"}], "chores": []}"""))
    }

    @Test
    fun normalisesWhatItReads() {
        val file = Codec.parse("""{"version": 1, "updatedAt": "2024-01-01T00:00:00.000Z",
            "settings": {"householdName": "  ", "weekStartsOn": 3, "currency": ""},
            "people": [{"id": "p1", "name": "Ada", "role": "boss", "pin": "12345", "mark": -7, "hidden": "TRUE"}, $person],
            "chores": [{"id": "c1", "title": "Dust", "cadence": "hourly", "mode": "all", "weekdays": [3, 9, null, 1, 3],
                        "assigneeIds": ["p1", null, ""], "reward": {"kind": "money", "points": 4, "moneyCents": -5}},
                       {"title": "No id"}],
            "completions": [{"id": "x1", "choreId": "c1"}],
            "ledger": [{"id": "l1", "personId": "p1", "points": -3, "choreId": null}]}""")!!
        // A blank name, an out-of-range weekStartsOn and an empty currency each fall back to a
        // default.
        assertEquals(listOf("Our household", 0, "$"), listOf(file.settings.householdName, file.settings.weekStartsOn, file.settings.currency))
        val ada = file.people[0]
        // An unknown role becomes member, the five-digit PIN is dropped, mark -7 becomes 1, and
        // the string "TRUE" counts as hidden.
        assertEquals(listOf("member", "", 1, true), listOf(ada.role, ada.pin, ada.mark, ada.hidden))
        val dust = file.chores.single()
        // The unknown cadence and mode fall back to weekly and each; weekday 9 and the null are
        // dropped but the repeated 3 stays, and only the non-blank assignee id is kept.
        assertEquals(listOf("weekly", "each", listOf(3, 1, 3), listOf("p1")), listOf(dust.cadence, dust.mode, dust.weekdays, dust.assigneeIds))
        // A money reward keeps no points, and its negative amount becomes 0.
        assertEquals(Reward("money", 0, 0, ""), dust.reward)
        // A chore without its own updatedAt takes the file's, and the chore without an id is
        // dropped.
        assertEquals("2024-01-01T00:00:00.000Z", dust.updatedAt)
        // The completion with missing fields is dropped, while the ledger row keeps its negative
        // points and null choreId.
        assertEquals(0, file.completions.size)
        assertEquals(listOf(-3, null), file.ledger.single().let { listOf(it.points, it.choreId) })
    }

    @Test
    fun aHouseholdSurvivesARoundTrip() {
        // Undoing a sample completion and setting revision 9 puts tombstones and a non-default
        // revision through the round trip.
        val file = undoCompletion(createSample(), "done-dish").ok().copy(revision = 9)
        assertEquals(file, Codec.parse(Codec.toJson(file)))
    }
}
