/*
 * Holds the household logic: most operations take an immutable HouseholdFile and return either
 * MutateResult.Ok with a new copy or MutateResult.Err with a message for the user, after checking
 * people, chores, rewards and settings. Each successful mutation passes through touch, which
 * raises the revision and stamps the change time. People and chores are soft-deleted with
 * deletedAt, and undone completions are kept as tombstones. Board, permission and turn code work
 * out what is due from cadence period keys and open completions; completing a chore adds a
 * completion and, when the chore has a reward, a ledger row whose sums give balances. Two copies
 * of the file are merged by mergeFiles and compared by sameHouseholdData, and both rely on
 * fixed-width UTC stamps that sort correctly as text.
 */
package com.dordatro.allhands.data

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Every stamp made here has the same width: UTC with milliseconds and a literal Z. For four-digit
 * years, comparing two stamps as strings therefore puts them in time order, and merge,
 * latest-completion lookups and sorting all depend on that.
 */
private val ISO: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

fun isoNow(): String = ISO.format(Instant.now())

fun iso(time: ZonedDateTime): String = ISO.format(time.toInstant())

/**
 * Tries Instant.parse first and then OffsetDateTime.parse for text with an explicit offset. Input
 * that neither accepts, including blank text, gives null instead of throwing, so callers can treat
 * a bad stamp as missing.
 */
fun parseInstant(raw: String): Instant? {
    return try {
        Instant.parse(raw)
    } catch (_: Exception) {
        try {
            OffsetDateTime.parse(raw).toInstant()
        } catch (_: Exception) {
            null
        }
    }
}

fun newId(): String = UUID.randomUUID().toString()

// JavaScript style weekday numbering: Sunday is 0, Saturday is 6.
fun jsDay(date: LocalDate): Int =
    if (date.dayOfWeek == DayOfWeek.SUNDAY) 0 else date.dayOfWeek.value

/**
 * ISO calendar text such as yyyy-MM-dd, used inside period keys, so keys for the same day match on
 * every device.
 */
fun ymd(date: LocalDate): String = date.toString()

/**
 * Turns a stored stamp into the calendar day it falls on in the given zone. One instant can be a
 * different day in another zone. An unparsable stamp gives null.
 */
fun localDateOf(raw: String, zone: ZoneId): LocalDate? =
    parseInstant(raw)?.atZone(zone)?.toLocalDate()

/**
 * Moves back to the most recent week start. For a Wednesday (jsDay 3) with weekStartsOn 1, diff is
 * (3 - 1 + 7) % 7 = 2, so the result is the Monday before. The +7 keeps the value non-negative: a
 * Sunday with weekStartsOn 1 gives (0 - 1 + 7) % 7 = 6.
 */
fun startOfWeek(date: LocalDate, weekStartsOn: Int): LocalDate {
    val diff = (jsDay(date) - weekStartsOn + 7) % 7
    return date.minusDays(diff.toLong())
}

/**
 * Drops soft-deleted people and sorts by creation stamp, then by id. Every device gets the same
 * order, so ensureAdmin's first person and the counts built on this list are stable.
 */
fun livingPeople(file: HouseholdFile): List<Person> =
    file.people.filter { it.deletedAt == null }.sortedWith(compareBy({ it.createdAt }, { it.id }))

fun visiblePeople(file: HouseholdFile): List<Person> =
    livingPeople(file).filter { !it.hidden }

fun adminCount(file: HouseholdFile): Int =
    livingPeople(file).count { it.role == "admin" }

/**
 * exceptId leaves one person out of the count, so an edit can ask whether any other visible admin
 * would remain.
 */
fun visibleAdminCount(file: HouseholdFile, exceptId: String? = null): Int =
    livingPeople(file).count { it.role == "admin" && !it.hidden && it.id != exceptId }

/**
 * Every successful mutation ends here, so each change raises the revision by one and sets the file
 * stamp. The settings stamp changes only when settingsTouched is true, which keeps a settings
 * merge from treating unrelated edits as settings edits.
 */
private fun touch(file: HouseholdFile, now: ZonedDateTime, settingsTouched: Boolean = false): HouseholdFile {
    val stamp = iso(now)
    return file.copy(
        revision = file.revision + 1,
        updatedAt = stamp,
        settings = if (settingsTouched) file.settings.copy(updatedAt = stamp) else file.settings
    )
}

/**
 * Starts a file with one visible admin who has no PIN and mark 0, at revision 1, with weeks
 * starting on day 0 and default points name and currency. A blank household name becomes the
 * default name.
 */
fun createHousehold(householdName: String, adminName: String, now: ZonedDateTime = ZonedDateTime.now()): HouseholdFile {
    val stamp = iso(now)
    val admin = Person(newId(), adminName.trim(), "admin", "", 0, false, null, stamp, stamp)
    return HouseholdFile(
        "All Hands",
        1,
        revision = 1,
        updatedAt = stamp,
        settings = Settings(householdName.trim().ifBlank { "Our household" }, 0, "points", "$", "", stamp),
        people = listOf(admin)
    )
}

/**
 * Gives marks in a cycle by the count of living people. When that count equals MARK_COUNT, the
 * next mark wraps back to 0.
 */
private fun nextMark(file: HouseholdFile): Int =
    livingPeople(file).size % MARK_COUNT

/**
 * Checks names without regard to case against living people only. If "X copy" is taken, it tries
 * "X copy 2", "X copy 3" and so on until one is free.
 */
private fun uniqueName(file: HouseholdFile, base: String): String {
    val names = livingPeople(file).map { it.name.lowercase() }.toSet()
    if (base.lowercase() !in names) return base
    var n = 2
    while ((base + " " + n).lowercase() in names) n++
    return base + " " + n
}

/**
 * Checks the PIN only when the action is "set", and then requires exactly four digits. For any
 * other action the PIN text is ignored.
 */
private fun checkPin(input: PersonInput): String? =
    if (input.pinAction == "set" && !Regex("^\\d{4}$").matches(input.pin))
        "A PIN is 4 digits, or leave it off." else null

/**
 * Checks run in order: name present, at most 40 characters, PIN format, then the admin rule. The
 * first failure is returned. The mark comes from the input as given.
 */
fun addPerson(file: HouseholdFile, input: PersonInput, now: ZonedDateTime = ZonedDateTime.now()): MutateResult {
    val name = input.name.trim()
    if (name.isEmpty()) return MutateResult.Err("Add a name.")
    if (name.length > 40) return MutateResult.Err("Use a shorter name.")
    checkPin(input)?.let { return MutateResult.Err(it) }
    val stamp = iso(now)
    val person = Person(
        id = newId(),
        name = name,
        role = input.role,
        pin = if (input.pinAction == "set") input.pin else "",
        mark = input.mark,
        hidden = input.hidden,
        deletedAt = null,
        createdAt = stamp,
        updatedAt = stamp
    )
    // Refuses a hidden admin when no visible admin exists, since hidden people cannot be acted for
    // and nobody would be able to sign in as an admin.
    if (person.role == "admin" && person.hidden && visibleAdminCount(file) == 0) {
        return MutateResult.Err("A hidden admin cannot be the only one who can sign in.")
    }
    return MutateResult.Ok(touch(file.copy(people = file.people + person), now))
}

/**
 * Only living people can be edited. After validation, the person's row is replaced in place and
 * keeps its id and createdAt.
 */
fun updatePerson(file: HouseholdFile, id: String, input: PersonInput, now: ZonedDateTime = ZonedDateTime.now()): MutateResult {
    val person = livingPeople(file).find { it.id == id } ?: return MutateResult.Err("That person is no longer here.")
    val name = input.name.trim()
    if (name.isEmpty()) return MutateResult.Err("Add a name.")
    if (name.length > 40) return MutateResult.Err("Use a shorter name.")
    checkPin(input)?.let { return MutateResult.Err(it) }
    // Blocks taking the admin role from the last living admin, whether or not that admin is
    // hidden.
    if (person.role == "admin" && input.role != "admin" && adminCount(file) <= 1)
        return MutateResult.Err("The household needs at least one admin.")
    val nextHidden = input.hidden
    // Covers hiding an admin who is visible now and stays an admin while no other visible admin
    // exists.
    if (nextHidden && !person.hidden && person.role == "admin" && input.role == "admin" && visibleAdminCount(file, person.id) == 0)
        return MutateResult.Err("Show another admin before hiding this one.")
    // Covers making someone a hidden admin with no other visible admin. A person who is already a
    // hidden admin is let through, so unrelated edits to that record still work.
    if (input.role == "admin" && nextHidden && visibleAdminCount(file, person.id) == 0 && (person.role != "admin" || !person.hidden))
        return MutateResult.Err("A hidden admin cannot be the only one who can sign in.")
    val stamp = iso(now)
    // "set" stores the new PIN, "clear" empties it, and any other action keeps the stored PIN.
    val pin = when (input.pinAction) {
        "set" -> input.pin
        "clear" -> ""
        else -> person.pin
    }
    val people = file.people.map {
        if (it.id != id) it else it.copy(name = name, role = input.role, pin = pin, mark = input.mark, hidden = nextHidden, updatedAt = stamp)
    }
    return MutateResult.Ok(touch(file.copy(people = people), now))
}

/**
 * The copy is always a visible member with no PIN and a fresh mark. It is added to the assignee
 * list of every live chore that has the source, so it starts with the same chores.
 */
fun clonePerson(file: HouseholdFile, id: String, now: ZonedDateTime = ZonedDateTime.now()): MutateResult {
    val src = livingPeople(file).find { it.id == id } ?: return MutateResult.Err("That person is no longer here.")
    val stamp = iso(now)
    val copy = src.copy(
        id = newId(),
        name = uniqueName(file, src.name + " copy"),
        role = "member",
        pin = "",
        mark = nextMark(file),
        hidden = false,
        deletedAt = null,
        createdAt = stamp,
        updatedAt = stamp
    )
    // Deleted chores are left as they are, and only the chores that gain the copy get a new
    // updatedAt, so a merge treats them as changed.
    val chores = file.chores.map {
        if (it.deletedAt != null || !it.assigneeIds.contains(src.id)) it
        else it.copy(assigneeIds = it.assigneeIds + copy.id, updatedAt = stamp)
    }
    return MutateResult.Ok(touch(file.copy(people = file.people + copy, chores = chores), now))
}

/**
 * Removal is soft: the row stays with deletedAt set. Chore assignee lists still hold the id, but
 * assignedPeople ignores people who are not living.
 */
fun deletePerson(file: HouseholdFile, id: String, now: ZonedDateTime = ZonedDateTime.now()): MutateResult {
    val person = livingPeople(file).find { it.id == id } ?: return MutateResult.Err("That person is already gone.")
    // The household must keep at least one living person, and the next check also keeps one living
    // admin.
    if (livingPeople(file).size <= 1) return MutateResult.Err("Add another person before removing the last one.")
    if (person.role == "admin" && adminCount(file) <= 1)
        return MutateResult.Err("The household needs at least one admin.")
    val stamp = iso(now)
    val people = file.people.map {
        if (it.id != id) it else it.copy(deletedAt = stamp, updatedAt = stamp)
    }
    return MutateResult.Ok(touch(file.copy(people = people), now))
}

/**
 * Returns either an error String or a cleaned Reward, so callers must check the type. Fields that
 * do not belong to the kind are set to zero or empty. Any kind that is not listed becomes a
 * privilege with a trimmed label of up to 80 characters.
 */
private fun cleanReward(reward: Reward): Any {
    return when (reward.kind) {
        "none" -> emptyReward()
        "points" -> {
            val points = reward.points
            if (points < 1) "Enter at least 1 point, or choose no reward."
            else Reward(kind = "points", points = points, moneyCents = 0, label = "")
        }
        "money" -> {
            val money = reward.moneyCents
            if (money < 1) "Enter an amount, or choose no reward."
            else Reward(kind = "money", points = 0, moneyCents = money, label = "")
        }
        else -> {
            val label = reward.label.trim()
            if (label.isEmpty()) "Name the privilege, or choose no reward."
            else Reward(kind = "privilege", points = 0, moneyCents = 0, label = label.take(80))
        }
    }
}

/**
 * The cast is safe because buildChore returns only a String error or a Chore.
 */
fun addChore(file: HouseholdFile, input: ChoreInput, now: ZonedDateTime = ZonedDateTime.now()): MutateResult {
    val built = buildChore(file, input, now, null)
    if (built is String) return MutateResult.Err(built)
    return MutateResult.Ok(touch(file.copy(chores = file.chores + (built as Chore)), now))
}

/**
 * A soft-deleted chore cannot be edited. The rebuilt chore replaces the row with the same id, in
 * place.
 */
fun updateChore(file: HouseholdFile, id: String, input: ChoreInput, now: ZonedDateTime = ZonedDateTime.now()): MutateResult {
    val current = file.chores.find { it.id == id && it.deletedAt == null } ?: return MutateResult.Err("That chore is no longer here.")
    val built = buildChore(file, input, now, current)
    if (built is String) return MutateResult.Err(built)
    val chores = file.chores.map { if (it.id == id) built as Chore else it }
    return MutateResult.Ok(touch(file.copy(chores = chores), now))
}

/**
 * current is null when adding. When editing, its id, rotationIndex and createdAt are kept, so turn
 * order does not jump and creation order survives.
 */
private fun buildChore(file: HouseholdFile, input: ChoreInput, now: ZonedDateTime, current: Chore?): Any {
    val title = input.title.trim()
    if (title.isEmpty()) return "Name the chore."
    if (title.length > 80) return "Use a shorter name."
    val livingIds = livingPeople(file).map { it.id }.toSet()
    // Ids of people who are not living are dropped without a message. An error is returned only if
    // nobody is left.
    val assigneeIds = input.assigneeIds.filter { it in livingIds }
    if (assigneeIds.isEmpty()) return "Assign at least one person."
    val reward = cleanReward(input.reward)
    if (reward is String) return reward
    val stamp = iso(now)
    return Chore(
        id = current?.id ?: newId(),
        title = title,
        detail = input.detail.trim().take(280),
        area = input.area.trim().take(40).ifBlank { "Other" },
        cadence = input.cadence,
        weekdays = input.weekdays.filter { it in 0..6 }.toSet().sorted(),
        mode = if (assigneeIds.size < 2) "each" else input.mode,
        assigneeIds = assigneeIds,
        rotationIndex = current?.rotationIndex ?: 0,
        reward = reward as Reward,
        paused = input.paused,
        deletedAt = null,
        createdAt = current?.createdAt ?: stamp,
        updatedAt = stamp
    )
}

/**
 * The copy keeps assignees, cadence and reward but starts its rotation at 0 with fresh stamps. Its
 * title is made unique among live chores.
 */
fun cloneChore(file: HouseholdFile, id: String, now: ZonedDateTime = ZonedDateTime.now()): MutateResult {
    val src = file.chores.find { it.id == id && it.deletedAt == null } ?: return MutateResult.Err("That chore is no longer here.")
    val stamp = iso(now)
    val copy = src.copy(
        id = newId(),
        title = uniqueChoreTitle(file, src.title + " copy"),
        rotationIndex = 0,
        deletedAt = null,
        createdAt = stamp,
        updatedAt = stamp
    )
    return MutateResult.Ok(touch(file.copy(chores = file.chores + copy), now))
}

/**
 * Works like uniqueName, but the result is cut to 80 characters. A long base that gets a suffix
 * can therefore lose part of the suffix.
 */
private fun uniqueChoreTitle(file: HouseholdFile, base: String): String {
    val titles = file.chores.filter { it.deletedAt == null }.map { it.title.lowercase() }.toSet()
    if (base.lowercase() !in titles) return base.take(80)
    var n = 2
    while ((base + " " + n).lowercase() in titles) n++
    return (base + " " + n).take(80)
}

/**
 * Soft-deletes by stamping deletedAt. Completions and ledger rows that point to the chore stay in
 * the file.
 */
fun deleteChore(file: HouseholdFile, id: String, now: ZonedDateTime = ZonedDateTime.now()): MutateResult {
    if (file.chores.none { it.id == id && it.deletedAt == null })
        return MutateResult.Err("That chore is already gone.")
    val stamp = iso(now)
    val chores = file.chores.map {
        if (it.id != id) it else it.copy(deletedAt = stamp, updatedAt = stamp)
    }
    return MutateResult.Ok(touch(file.copy(chores = chores), now))
}

/**
 * Builds a whole new Settings from the patch. Any weekStartsOn other than 1 becomes 0, blank
 * points name and currency fall back to defaults, and each text field is capped in length.
 */
fun updateSettings(file: HouseholdFile, patch: SettingsPatch, now: ZonedDateTime = ZonedDateTime.now()): MutateResult {
    val name = patch.householdName.trim()
    if (name.isEmpty()) return MutateResult.Err("The household needs a name.")
    val settings = Settings(
        householdName = name.take(60),
        weekStartsOn = if (patch.weekStartsOn == 1) 1 else 0,
        pointsName = patch.pointsName.trim().ifBlank { "points" }.take(24),
        currency = patch.currency.trim().ifBlank { "$" }.take(4),
        jsonLocation = patch.jsonLocation.trim().take(JSON_LOCATION_MAX),
        updatedAt = iso(now)
    )
    return MutateResult.Ok(touch(file.copy(settings = settings), now, settingsTouched = true))
}

/**
 * Completions in the same period share a key. For a date in a week whose start is a Monday, weekly
 * gives "w:" plus that Monday's date. March gives "m:" with the year and "03". "once" is one key
 * forever, so a single completion closes a once chore for good.
 */
fun periodKey(cadence: String, date: LocalDate, weekStartsOn: Int): String = when (cadence) {
    "daily", "as-needed" -> "d:${ymd(date)}"
    "weekly" -> "w:${ymd(startOfWeek(date, weekStartsOn))}"
    "monthly" -> "m:${date.year}-${date.monthValue.toString().padStart(2, '0')}"
    "once" -> "once"
    else -> "d:${ymd(date)}"
}

// Number of periods since 2024-01-01, used to rotate turns.
private fun periodOrdinal(cadence: String, date: LocalDate, weekStartsOn: Int): Int = when (cadence) {
    "daily", "as-needed" -> ChronoUnit.DAYS.between(LocalDate.of(2024, 1, 1), date).toInt()
    "weekly" -> {
        // Both days are moved to their week start first, so the gap is always a whole number of
        // weeks and the division by 7 is exact, even for dates before the reference day.
        val start = startOfWeek(LocalDate.of(2024, 1, 1), weekStartsOn)
        val cur = startOfWeek(date, weekStartsOn)
        ChronoUnit.DAYS.between(start, cur).toInt() / 7
    }
    "monthly" -> (date.year - 2024) * 12 + (date.monthValue - 1)
    else -> 0
}

/**
 * Deleted or paused chores are never scheduled. Once, monthly and when-needed chores ignore
 * weekdays. For the others, an empty weekday list means every day.
 */
fun isScheduledOn(chore: Chore, date: LocalDate): Boolean {
    if (chore.deletedAt != null || chore.paused) return false
    if (chore.cadence == "once" || chore.cadence == "monthly" || chore.cadence == "as-needed") return true
    if (chore.weekdays.isEmpty()) return true
    return jsDay(date) in chore.weekdays
}

/**
 * A completion counts only if its id is not tombstoned, so undone work stays hidden even if a
 * merged copy still holds the row.
 */
fun openCompletions(file: HouseholdFile): List<Completion> {
    val tomb = file.tombstones.completions.toSet()
    return file.completions.filter { it.id !in tomb }
}

fun openLedger(file: HouseholdFile): List<LedgerEntry> {
    val tomb = file.tombstones.ledger.toSet()
    return file.ledger.filter { it.id !in tomb }
}

/**
 * Follows the order of the chore's assignee list, not creation order. That order decides turn
 * rotation, and people who are not living are dropped.
 */
private fun assignedPeople(file: HouseholdFile, chore: Chore): List<Person> {
    val byId = livingPeople(file).associateBy { it.id }
    return chore.assigneeIds.mapNotNull { byId[it] }
}

/**
 * Only visible people take part in turns and in the status lines.
 */
private fun ring(people: List<Person>): List<Person> = people.filter { !it.hidden }

/**
 * Returns null when no assignee is visible. Non-turn chores and single-person chores return the
 * first visible assignee.
 */
fun turnPerson(file: HouseholdFile, chore: Chore, date: LocalDate): Person? {
    val people = ring(assignedPeople(file, chore))
    if (people.isEmpty()) return null
    if (chore.mode != "turns" || people.size == 1) return people.firstOrNull()
    // When-needed chores advance one step for each open completion, so undoing a completion moves
    // the turn back. Other cadences advance one step per period since the reference day.
    val offset = chore.rotationIndex + if (chore.cadence == "as-needed") {
        openCompletions(file).count { it.choreId == chore.id }
    } else {
        periodOrdinal(chore.cadence, date, file.settings.weekStartsOn)
    }
    // floorMod keeps the index in range for negative offsets. For example, rotationIndex 0, three
    // visible people and weekly ordinal 10 give 10 mod 3 = 1, the second person.
    return people[Math.floorMod(offset, people.size)]
}

/**
 * When-needed chores are grouped by day, so only today's completions count toward closing them.
 */
private fun completionsFor(file: HouseholdFile, chore: Chore, date: LocalDate): List<Completion> {
    val cadence = if (chore.cadence == "as-needed") "daily" else chore.cadence
    val key = periodKey(cadence, date, file.settings.weekStartsOn)
    return openCompletions(file).filter { it.choreId == chore.id && it.periodKey == key }
}

/**
 * Builds one entry per chore scheduled on the date, with its completions, who has done it, whether
 * it is closed, which section it goes in and a status line. filterId "all" shows everything; any
 * other id keeps only chores that concern that person.
 */
fun boardItems(file: HouseholdFile, date: LocalDate, filterId: String): List<BoardItem> {
    return file.chores.mapNotNull { chore ->
        if (!isScheduledOn(chore, date)) return@mapNotNull null
        val people = assignedPeople(file, chore)
        val visible = ring(people)
        val completions = completionsFor(file, chore, date)
        val donePersonIds = completions.map { it.personId }.distinct()
        // If every assignee is hidden, all assignees are used, so the chore can still be judged
        // closed.
        val actorPool = visible.ifEmpty { people }
        var relevant: List<Person> = actorPool
        // relevant lists whose action counts. For "each" with visible A and B where only A is
        // done, closed is false. For "any", one completion by anyone closes it.
        val closed = when {
            chore.cadence == "as-needed" && chore.mode == "turns" -> {
                val turn = turnPerson(file, chore, date)
                relevant = listOfNotNull(turn)
                turn != null && turn.id in donePersonIds
            }
            chore.cadence == "as-needed" && chore.mode == "any" -> completions.isNotEmpty()
            chore.cadence == "as-needed" -> false // each: anyone can do it
            // A turn chore, or a chore with a single actor, is closed when the person whose turn
            // it is has done it. With no turn person, all actors must be done.
            chore.mode == "turns" || actorPool.size == 1 -> {
                val turn = turnPerson(file, chore, date)
                relevant = if (turn != null) listOf(turn) else actorPool
                relevant.isNotEmpty() && relevant.all { it.id in donePersonIds }
            }
            chore.mode == "any" -> completions.isNotEmpty()
            else -> actorPool.isNotEmpty() && actorPool.all { it.id in donePersonIds }
        }
        // To show a chore for a person, that person must be assigned and must either be relevant
        // or have done it already.
        if (filterId != "all") {
            val mine = relevant.any { it.id == filterId } || filterId in donePersonIds
            val assignedToMe = people.any { it.id == filterId }
            if (!assignedToMe || !mine) return@mapNotNull null
            if (chore.mode == "turns" && relevant.none { it.id == filterId }
                && filterId !in donePersonIds) return@mapNotNull null
        }
        // A closed once chore is shown only on the local day of its latest completion and drops
        // off the board after that day.
        if (chore.cadence == "once" && closed) {
            val latest = completions.maxByOrNull { it.at }?.at?.let {
                localDateOf(it, ZoneId.systemDefault())
            }
            if (latest != null && latest != date) return@mapNotNull null
        }
        // When-needed chores are never expected. They appear as "when-needed" until someone closes
        // them that day.
        val expected = chore.cadence != "as-needed"
        val section = when {
            expected && closed -> "done"
            expected -> "open"
            closed -> "done"
            else -> "when-needed"
        }
        BoardItem(chore, people, completions, donePersonIds, closed, expected, section,
            statusLine(chore, people, relevant, donePersonIds, closed))
    }.sortedWith(
        compareBy<BoardItem>(
            { mapOf("open" to 0, "when-needed" to 1, "done" to 2)[it.section] ?: 9 },
            { areaRank(it.chore.area) },
            { it.chore.title }
        )
    )
}

/**
 * Areas not listed in AREAS rank after every listed area.
 */
private fun areaRank(area: String): Int = AREAS.indexOf(area).let { if (it == -1) AREAS.size else it }

private fun statusLineNames(list: List<Person>): String = list.joinToString(", ") { it.name }

/**
 * The first matching rule wins: nobody assigned, everyone hidden, one turn person, "any", and then
 * the each-person breakdown of who is done and who is still open.
 */
private fun statusLine(chore: Chore, people: List<Person>, relevant: List<Person>, donePersonIds: List<String>, closed: Boolean): String {
    if (people.isEmpty()) return "Nobody assigned"
    if (ring(people).isEmpty()) return "Assigned people are hidden"
    if (chore.mode == "turns" || people.count { !it.hidden } == 1) {
        val turn = relevant.firstOrNull() ?: return "Nobody available"
        return if (closed) "${turn.name} did this" else "${turn.name}'s turn"
    }
    if (chore.mode == "any") {
        if (closed) {
            val who = people.firstOrNull { it.id in donePersonIds }
            return if (who != null) "Done by ${who.name}" else "Done"
        }
        return "Anyone · ${statusLineNames(ring(people))}"
    }
    val done = ring(people).filter { it.id in donePersonIds }
    val waiting = ring(people).filter { it.id !in donePersonIds }
    if (waiting.isEmpty()) return "Done · ${statusLineNames(done)}"
    if (done.isEmpty()) return "Each person · ${statusLineNames(waiting)}"
    return "${statusLineNames(done)} done · ${statusLineNames(waiting)} still open"
}

/**
 * Checks run from cheap to costly: the person is living and visible, assigned, and the chore is
 * live and scheduled, then the person has not already done it this period.
 */
fun canMark(file: HouseholdFile, chore: Chore, personId: String, date: LocalDate): Boolean {
    if (livingPeople(file).none { it.id == personId && !it.hidden }) return false
    if (personId !in chore.assigneeIds || chore.deletedAt != null || chore.paused) return false
    if (!isScheduledOn(chore, date)) return false
    val completions = completionsFor(file, chore, date)
    val done = completions.map { it.personId }.toSet()
    if (personId in done) return false

    val visible = ring(assignedPeople(file, chore))
    // With more than one visible assignee, "any" allows marking only until the first completion,
    // and "each" allows it for every assignee not yet done.
    if (chore.mode != "turns" && visible.size > 1) {
        if (chore.mode == "any") return completions.isEmpty()
        return personId !in done
    }

    // Turn chores, and chores with only one visible assignee, allow marking only by the current
    // turn person.
    val turn = turnPerson(file, chore, date)
    return turn?.id == personId && personId !in done
}

/**
 * The period comes from the local date of now in now's own zone, so what counts as "today" follows
 * the zone of the caller's clock.
 */
fun completeChore(file: HouseholdFile, choreId: String, personId: String, now: ZonedDateTime = ZonedDateTime.now()): MutateResult {
    val chore = file.chores.find { it.id == choreId && it.deletedAt == null }
        ?: return MutateResult.Err("That chore is no longer here.")
    val date = now.toLocalDate()
    if (!canMark(file, chore, personId, date)) return MutateResult.Err("That one is not open for this person.")
    val person = livingPeople(file).find { it.id == personId } ?: return MutateResult.Err("That person is no longer here.")
    val stamp = iso(now)
    val cadence = if (chore.cadence == "as-needed") "daily" else chore.cadence
    val completion = Completion(
        id = newId(),
        choreId = chore.id,
        choreTitle = chore.title,
        personId = person.id,
        personName = person.name,
        periodKey = periodKey(cadence, date, file.settings.weekStartsOn),
        at = stamp
    )
    val ledger = file.ledger.toMutableList()
    // A ledger row is written only when there is a reward, and it links to the completion so an
    // undo can remove both. The note is the privilege label, or the chore title for points and
    // money.
    if (chore.reward.kind != "none") {
        ledger.add(
            LedgerEntry(
                id = newId(),
                personId = person.id,
                personName = person.name,
                choreId = chore.id,
                completionId = completion.id,
                points = if (chore.reward.kind == "points") chore.reward.points else 0,
                moneyCents = if (chore.reward.kind == "money") chore.reward.moneyCents else 0,
                note = if (chore.reward.kind == "privilege") chore.reward.label else chore.title,
                at = stamp
            )
        )
    }
    return MutateResult.Ok(touch(file.copy(completions = file.completions + completion, ledger = ledger), now))
}

/**
 * Removes the completion and its linked ledger rows, then adds their ids to the tombstones. A
 * later merge then drops any copy of those rows coming from the other file.
 */
fun undoCompletion(file: HouseholdFile, completionId: String, now: ZonedDateTime = ZonedDateTime.now()): MutateResult {
    if (openCompletions(file).none { it.id == completionId })
        return MutateResult.Err("That completion is already cleared.")
    // Only ledger rows that are still open are tombstoned. Rows that were already tombstoned are
    // not listed twice.
    val ledgerIds = openLedger(file).filter { it.completionId == completionId }.map { it.id }
    return MutateResult.Ok(
        touch(
            file.copy(
                completions = file.completions.filter { it.id != completionId },
                ledger = file.ledger.filter { it.completionId != completionId },
                tombstones = Tombstones(
                    completions = file.tombstones.completions + completionId,
                    ledger = file.tombstones.ledger + ledgerIds
                )
            ),
            now
        )
    )
}

/**
 * Payouts are always stored as deductions: 5 points or minus 5 points both become minus 5. A
 * soft-deleted person can still be paid out, so their balance can be cleared. Zero for both points
 * and money is refused.
 */
fun recordPayout(file: HouseholdFile, personId: String, points: Int, moneyCents: Int, note: String, now: ZonedDateTime = ZonedDateTime.now()): MutateResult {
    val person = livingPeople(file).find { it.id == personId } ?: file.people.find { it.id == personId }
        ?: return MutateResult.Err("That person is no longer here.")
    if (points == 0 && moneyCents == 0) return MutateResult.Err("Enter points or money to record.")
    return MutateResult.Ok(
        touch(
            file.copy(
                ledger = file.ledger + LedgerEntry(
                    id = newId(),
                    personId = person.id,
                    personName = person.name,
                    choreId = null,
                    completionId = null,
                    points = -abs(points),
                    moneyCents = -abs(moneyCents),
                    note = note.trim().take(120).ifBlank { "Payout" },
                    at = iso(now)
                )
            ),
            now
        )
    )
}

/**
 * Adds up points and cents over the open ledger rows for one person. With no rows the result is a
 * zero balance.
 */
fun balanceFor(file: HouseholdFile, personId: String): Balance =
    openLedger(file).filter { it.personId == personId }
        .fold(Balance(0, 0)) { balance, entry ->
            Balance(balance.points + entry.points, balance.moneyCents + entry.moneyCents)
        }

/**
 * Counts the person's open completions whose stamp falls in the half-open range from this week's
 * first midnight to the next, in now's zone. Stamps that fail to parse are not counted.
 */
fun doneThisWeek(file: HouseholdFile, personId: String, now: ZonedDateTime): Int {
    val date = now.toLocalDate()
    val startDate = startOfWeek(date, file.settings.weekStartsOn)
    val start = startDate.atStartOfDay(now.zone).toInstant()
    val end = startDate.plusDays(7).atStartOfDay(now.zone).toInstant()
    return openCompletions(file).count {
        it.personId == personId && parseInstant(it.at)?.let { instant -> !instant.isBefore(start) && instant.isBefore(end) } == true
    }
}

/**
 * For -1234 cents and "$" this gives the sign character, then "$12.34". For 5 cents it gives
 * "$0.05".
 */
fun formatMoney(cents: Int, currency: String): String {
    val sign = if (cents < 0) "\u2212" else ""
    val value = abs(cents)
    return sign + currency + value / 100 + "." + (value % 100).toString().padStart(2, '0')
}

/**
 * Only the default name is made singular, so 1 gives "1 point" and -1 gives "-1 point". A custom
 * name is printed exactly as stored.
 */
fun formatPoints(points: Int, name: String): String {
    val trimmed = name.trim().lowercase()
    return if (trimmed == "points") {
        val word = if (abs(points) == 1) "point" else "points"
        "$points $word"
    } else {
        "$points $name"
    }
}

/**
 * Any kind that is not listed shows the reward's own label, the same way cleanReward treats
 * unknown kinds as privileges.
 */
fun rewardLabel(reward: Reward, settings: Settings): String = when (reward.kind) {
    "points" -> formatPoints(reward.points, settings.pointsName)
    "none" -> "Family duty"
    "money" -> formatMoney(reward.moneyCents, settings.currency)
    else -> reward.label
}

fun cadenceLabel(chore: Chore): String {
    val days = chore.weekdays
    // Day numbers follow jsDay numbering and are shortened to three letters from WEEKDAYS. No
    // days, or all seven, adds no suffix.
    val dayText = if (days.isEmpty() || days.size == 7) "" else " · " + days.map { WEEKDAYS.getOrNull(it)?.take(3) ?: "" }.joinToString(" ")
    return when (chore.cadence) {
        "daily" -> if (days.isEmpty()) "Daily" else "Daily$dayText"
        "weekly" -> if (days.isEmpty()) "Weekly" else "Weekly$dayText"
        "monthly" -> "Monthly"
        "once" -> "Once"
        else -> "When needed"
    }
}

/**
 * A chore with fewer than two assignees is labelled "One person" whatever its stored mode.
 */
fun modeLabel(chore: Chore): String = when {
    chore.assigneeIds.size < 2 -> "One person"
    chore.mode == "any" -> "Anyone"
    chore.mode == "turns" -> "Take turns"
    else -> "Each person"
}

// Money as text to whole cents. A blank box means zero.
fun parseMoneyToCents(raw: String): Int? {
    // For "1,234.5" the text becomes "1234.5": 1234 dollars, and "5" is padded to "50" cents,
    // giving 123450. "12." gives an empty cents part, padded to "00", so 1200. Bad text gives
    // null.
    val trimmed = raw.trim().replace("$", "").replace(",", "")
    if (trimmed.isEmpty()) return 0
    if (!Regex("^\\d+(\\.\\d{0,2})?$").matches(trimmed)) return null
    val parts = trimmed.split(".")
    val dollars = parts[0].toIntOrNull() ?: return null
    val cents = if (parts.size > 1) parts[1].padEnd(2, '0').take(2).toIntOrNull() ?: return null else 0
    return dollars * 100 + cents
}

/**
 * Every starter chore goes to all visible people. With nobody visible the file is returned as it
 * was.
 */
fun starterChores(file: HouseholdFile, now: ZonedDateTime = ZonedDateTime.now()): HouseholdFile {
    val ids = visiblePeople(file).map { it.id }
    if (ids.isEmpty()) return file
    val inputs = listOf(
        makeStarterChore(ids, "Make your bed", "Rooms", "daily", emptyList(), "each"),
        makeStarterChore(ids, "Tidy the kitchen", "Kitchen", "daily", emptyList(), "any"),
        makeStarterChore(ids, "Take out the trash", "Kitchen", "weekly", emptyList(), "turns"),
        makeStarterChore(ids, "Vacuum shared rooms", "Rooms", "weekly", emptyList(), "any"),
        makeStarterChore(ids, "Clean the bathroom", "Bathroom", "weekly", listOf(6), "turns"),
        makeStarterChore(ids, "Extra help", "Other", "weekly", emptyList(), "any", "A job that is not a daily duty. Rename it to fit your house.", Reward(kind = "points", points = 3))
    )
    var next = file
    // Each chore goes through addChore, so each one raises the revision. An input that fails
    // validation is skipped without an error.
    for (input in inputs) {
        val result = addChore(next, input, now)
        if (result is MutateResult.Ok) next = result.file
    }
    return next
}

/**
 * Starter chores are never paused and have no reward unless one is passed in.
 */
private fun makeStarterChore(ids: List<String>, title: String, area: String, cadence: String, weekdays: List<Int>, mode: String, detail: String = "", reward: Reward = emptyReward()) =
    ChoreInput(title, detail, area, cadence, weekdays, mode, ids, reward, false)

/**
 * Starts from the remote records, then lets each local record replace the remote one with the same
 * id when its updatedAt is the same or newer. Ties go to local, and ids found on only one side are
 * kept.
 */
private fun <T> byId(local: List<T>, remote: List<T>, id: (T) -> String, updatedAt: (T) -> String): List<T> {
    val map = linkedMapOf<String, T>()
    for (item in remote) map[id(item)] = item
    for (item in local) {
        val prev = map[id(item)]
        if (prev == null || updatedAt(item) >= updatedAt(prev)) map[id(item)] = item
    }
    return map.values.toList()
}

// Shared-file merge: newest record per id, tombstones win.
fun mergeFiles(local: HouseholdFile, remote: HouseholdFile): HouseholdFile {
    // Tombstones from both sides are combined, so a deletion on either side wins over any
    // surviving row.
    val tombstones = Tombstones(
        completions = (local.tombstones.completions + remote.tombstones.completions).distinct(),
        ledger = (local.tombstones.ledger + remote.tombstones.ledger).distinct()
    )
    val completionTomb = tombstones.completions.toSet()
    val ledgerTomb = tombstones.ledger.toSet()
    val completions = linkedMapOf<String, Completion>()
    // Remote rows go in first and local rows second, so for a duplicate id the local row replaces
    // the remote one, while the first insertion sets the order.
    for (item in remote.completions + local.completions) if (item.id !in completionTomb) completions[item.id] = item
    val ledger = linkedMapOf<String, LedgerEntry>()
    for (item in remote.ledger + local.ledger) if (item.id !in ledgerTomb) ledger[item.id] = item
    return HouseholdFile(
        "All Hands",
        1,
        revision = maxOf(local.revision, remote.revision),
        updatedAt = if (local.updatedAt >= remote.updatedAt) local.updatedAt else remote.updatedAt,
        settings = if (local.settings.updatedAt >= remote.settings.updatedAt) local.settings else remote.settings,
        people = byId(local.people, remote.people, { it.id }, { it.updatedAt }),
        chores = byId(local.chores, remote.chores, { it.id }, { it.updatedAt }),
        completions = completions.values.toList(),
        ledger = ledger.values.toList(),
        tombstones = tombstones
    )
}

/**
 * Two nulls count as equal, and exactly one null counts as different.
 */
fun sameHouseholdData(a: HouseholdFile?, b: HouseholdFile?): Boolean {
    if (a == null || b == null) return a == null && b == null
    return normalize(a) == normalize(b)
}

/**
 * Ignores revision, file stamp, list order and duplicate tombstones, so two files that differ only
 * in those compare equal. The settings stamp is still compared.
 */
private fun normalize(file: HouseholdFile): HouseholdFile = file.copy(
    "All Hands",
    1,
    revision = 0,
    updatedAt = "",
    people = file.people.sortedBy { it.id },
    chores = file.chores.sortedBy { it.id },
    completions = file.completions.sortedBy { it.id },
    ledger = file.ledger.sortedBy { it.id },
    tombstones = Tombstones(file.tombstones.completions.toSet().sorted(), file.tombstones.ledger.toSet().sorted())
)

// If no living person has the admin role, the first one becomes a visible admin.
fun ensureAdmin(file: HouseholdFile, now: ZonedDateTime = ZonedDateTime.now()): HouseholdFile {
    // Returns the same instance when a living admin exists or nobody is living. The promotion only
    // sets that person's updatedAt and does not call touch.
    val living = livingPeople(file)
    if (living.any { it.role == "admin" }) return file
    val first = living.firstOrNull() ?: return file
    val stamp = iso(now)
    val people = file.people.map {
        if (it.id != first.id) it else it.copy(role = "admin", hidden = false, updatedAt = stamp)
    }
    return file.copy(people = people)
}

/**
 * Uses the latest open completion by stamp text. It says "today" when that completion's local day
 * matches the date, and otherwise shows a short month and day in the default locale.
 */
fun lastDoneLabel(file: HouseholdFile, choreId: String, date: LocalDate, zone: ZoneId = ZoneId.systemDefault()): String? {
    val last = openCompletions(file).filter { it.choreId == choreId }.maxByOrNull { it.at } ?: return null
    val doneDay = localDateOf(last.at, zone) ?: return null
    if (doneDay == date) return "Last done today by ${last.personName}"
    val pretty = DateTimeFormatter.ofPattern("MMM d", Locale.getDefault()).format(doneDay)
    return "Last done $pretty by ${last.personName}"
}

/**
 * Builds a live, unpaused chore with rotation 0 and the same creation and update stamp.
 */
private fun chore(id: String, title: String, area: String, cadence: String, weekdays: List<Int>, mode: String, assigneeIds: List<String>, reward: Reward, stamp: String, detail: String = "") =
    Chore(id, title, detail, area, cadence, weekdays, mode, assigneeIds, 0, reward, false, null, stamp, stamp)

// Sample household with fixed ids; its times are taken relative to now.
fun createSample(now: ZonedDateTime = ZonedDateTime.now()): HouseholdFile {
    // Each spec is id, name, role and mark. Creation stamps are offset by the list index in
    // milliseconds, so livingPeople keeps the list order, and only the last spec is hidden.
    val stamp = iso(now)
    val past = now.minusDays(8)
    val specs = listOf(
        listOf("p-jordan", "Jordan", "admin", "0"),
        listOf("p-sam", "Sam", "member", "1"),
        listOf("p-riley", "Riley", "member", "2"),
        listOf("p-avery", "Avery", "member", "3"),
        listOf("p-quinn", "Quinn", "member", "4"),
        listOf("p-casey", "Casey", "member", "5")
    )
    val people = specs.mapIndexed { index, spec ->
        Person(spec[0], spec[1], spec[2], "", spec[3].toInt(), spec[0] == "p-casey", null, ISO.format(now.toInstant().plusMillis(index.toLong())), stamp)
    }

    val kids = listOf("p-riley", "p-avery", "p-quinn")
    val adults = listOf("p-jordan", "p-sam")
    val noReward = emptyReward()
    val chores = listOf(
        chore("c-bed", "Make your bed", "Rooms", "daily", emptyList(), "each", kids, noReward, stamp),
        chore("c-dog", "Feed the dog", "Pets", "daily", emptyList(), "turns", kids, noReward, stamp, detail = "Dry food, one scoop."),
        chore("c-dish", "Unload the dishwasher", "Kitchen", "daily", listOf(1, 2, 3, 4, 5), "any", kids, Reward("points", 2, 0, ""), stamp, detail = "Rinse first. The pods are under the sink."),
        chore("c-counter", "Wipe the counters", "Kitchen", "daily", emptyList(), "any", adults, noReward, stamp),
        chore("c-lunch", "Pack lunch", "School", "daily", listOf(1, 2, 3, 4, 5), "each", kids, noReward, stamp),
        chore("c-trash", "Take out the trash", "Kitchen", "weekly", emptyList(), "turns", adults, noReward, stamp),
        chore("c-vac", "Vacuum the living room", "Rooms", "weekly", emptyList(), "any", listOf("p-riley", "p-avery", "p-sam"), Reward("money", 0, 300, ""), stamp),
        chore("c-bath", "Clean the bathroom", "Bathroom", "weekly", emptyList(), "turns", listOf("p-avery", "p-quinn"), Reward("privilege", 0, 0, "Choose Saturday breakfast"), stamp),
        chore("c-sheets", "Change the sheets", "Rooms", "monthly", emptyList(), "each", adults + kids, noReward, stamp),
        chore("c-mow", "Mow the lawn", "Yard", "as-needed", emptyList(), "each", listOf("p-jordan"), Reward("money", 0, 1500, ""), stamp),
        chore("c-water", "Water the garden", "Yard", "weekly", emptyList(), "turns", listOf("p-jordan", "p-riley"), noReward, stamp).copy(paused = true)
    )

    val date = now.toLocalDate()
    // Today's sample completions use daily keys with weekStartsOn 0. The when-needed chore's
    // completion is dated eight days back, so it appears only in history.
    val todayKey = periodKey("daily", date, 0)
    val completions = listOf(
        Completion("done-bed", "c-bed", "Make your bed", "p-riley", "Riley", todayKey, stamp),
        Completion("done-dish", "c-dish", "Unload the dishwasher", "p-avery", "Avery", todayKey, stamp),
        Completion("done-counter", "c-counter", "Wipe the counters", "p-sam", "Sam", todayKey, stamp),
        Completion("done-mow", "c-mow", "Mow the lawn", "p-jordan", "Jordan", periodKey("daily", past.toLocalDate(), 0), ISO.format(past.toInstant()))
    )
    val ledger = listOf(
        LedgerEntry("led-dish", "p-avery", "Avery", "c-dish", "done-dish", points = 2, moneyCents = 0, note = "Unload the dishwasher", at = stamp),
        LedgerEntry("led-mow", "p-jordan", "Jordan", "c-mow", "done-mow", points = 0, moneyCents = 1500, note = "Mow the lawn", at = ISO.format(past.toInstant()))
    )
    return HouseholdFile(
        "All Hands",
        1,
        revision = 1,
        updatedAt = stamp,
        settings = Settings("Maple Street", 0, "points", "$", "", stamp),
        people = people,
        chores = chores,
        completions = completions,
        ledger = ledger
    )
}

// Parse typed points into a whole number. A blank box means zero.
fun roundPoints(raw: String): Int? {
    // "2.5" rounds to 3 and "-2.5" rounds to -2, because roundToInt rounds ties upward. Text that
    // is not a number gives null.
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return 0
    return trimmed.toDoubleOrNull()?.roundToInt()
}

// The sync file name we suggest from its copied location.
fun suggestedJsonName(location: String, fallback: String = "all-hands.json"): String {
    // Takes the last part after either kind of path separator and removes characters other than
    // word characters, dots, hyphens and spaces. For example, "folder/chores.json" gives
    // "chores.json".
    val leaf = location.substringAfterLast('/').substringAfterLast('\\').trim()
    val cleaned = leaf.replace(Regex("[^\\w.\\- ]"), "").trim()
    // The result must end in .json and be between 6 and 80 characters long; otherwise the fallback
    // name is used.
    return if (cleaned.endsWith(".json", ignoreCase = true) && cleaned.length in 6..80) cleaned else fallback
}

// A location longer than 400 characters keeps its end.
fun String.clipLocation(): String {
    // Short text is only trimmed. Long text keeps its end and gets a one-character marker in
    // front, so the result is exactly JSON_LOCATION_MAX characters long.
    val trimmed = trim()
    if (trimmed.length <= JSON_LOCATION_MAX) return trimmed
    return "\u2026" + trimmed.takeLast(JSON_LOCATION_MAX - 1)
}
