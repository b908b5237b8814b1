/*
 * Compose screens for managing a household's chores, people and reward balances, all built from a
 * HouseholdFile snapshot, with every change sent through HouseholdViewModel. Each screen rebuilds
 * its lists from the file on every recomposition and keeps in remembered state only which dialog
 * is open and for whom. Edit buttons open ChoreDialog, PersonDialog or PayoutDialog with callbacks
 * that call the view model. Where a view model call returns an error string, the dialog stays
 * open; a null result lets it close.
 */
package com.dordatro.allhands.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dordatro.allhands.data.Chore
import com.dordatro.allhands.data.HouseholdFile
import com.dordatro.allhands.data.HouseholdViewModel
import com.dordatro.allhands.data.Person
import com.dordatro.allhands.data.balanceFor
import com.dordatro.allhands.data.cadenceLabel
import com.dordatro.allhands.data.doneThisWeek
import com.dordatro.allhands.data.formatMoney
import com.dordatro.allhands.data.formatPoints
import com.dordatro.allhands.data.livingPeople
import com.dordatro.allhands.data.modeLabel
import com.dordatro.allhands.data.openLedger
import com.dordatro.allhands.data.rewardLabel
import com.dordatro.allhands.data.visiblePeople
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun LibraryScreen(vm: HouseholdViewModel, file: HouseholdFile) {
    // True while the blank "new chore" dialog is showing.
    var adding by remember { mutableStateOf(false) }
    // Holds the chore as it was when Edit was tapped; null means no edit dialog is open.
    var editing by remember { mutableStateOf<Chore?>(null) }
    // Chores with deletedAt set are soft-deleted and skipped; the rest sort by area, then title,
    // so Kitchen/Dishes comes before Kitchen/Sweep, which comes before Yard/Mow.
    val chores = file.chores.filter { it.deletedAt == null }.sortedWith(compareBy({ it.area }, { it.title }))
    // Maps id to name for living people only, so assignee ids not in this map are dropped when
    // names are listed below.
    val people = livingPeople(file).associate { it.id to it.name }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.SpaceBetween) {
            Column(Modifier.weight(1f)) {
                Text("Chores", style = MaterialTheme.typography.headlineMedium)
                Text("${chores.size} in the household", color = muted)
            }
            AppButton("Add chore", { adding = true })
        }
        if (chores.isEmpty()) {
            Panel { Text("No chores yet.", color = muted) }
        } else {
            Panel {
                chores.forEach { chore ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(chore.title, fontWeight = FontWeight.SemiBold)
                            Text(
                                "${chore.area} · ${cadenceLabel(chore)} · ${modeLabel(chore)} · ${rewardLabel(chore.reward, file.settings)}${if (chore.paused) " · Paused" else ""}",
                                color = muted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // If no assignee id matches a living person, the joined string is
                            // blank and "Nobody assigned" is shown instead.
                            Text(chore.assigneeIds.mapNotNull { people[it] }.joinToString(", ").ifBlank { "Nobody assigned" })
                        }
                        AppButton("Edit", { editing = chore }, kind = ButtonKind.Secondary)
                    }
                }
            }
        }
    }
    // Passing null as the chore makes the dialog a "new chore" form, and its save result goes to
    // addChore.
    if (adding) ChoreDialog(file, null, { adding = false }, { vm.addChore(it) })
    // Update, clone and delete all target the id of the chore captured at tap time; delete also
    // clears editing itself so the dialog closes at once.
    editing?.let { chore ->
        ChoreDialog(file, chore, { editing = null }, { vm.updateChore(chore.id, it) }, { vm.cloneChore(chore.id) }, { vm.deleteChore(chore.id); editing = null })
    }
}

@Composable
fun PeopleScreen(vm: HouseholdViewModel, file: HouseholdFile, now: ZonedDateTime) {
    var adding by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Person?>(null) }
    // Living people are split by their hidden flag, and hidden ones are listed in a separate
    // section below the shown ones.
    val people = livingPeople(file)
    val shown = people.filterNot { it.hidden }
    val hidden = people.filter { it.hidden }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.SpaceBetween) {
            Column(Modifier.weight(1f)) {
                Text("People", style = MaterialTheme.typography.headlineMedium)
                // With 3 shown and 1 hidden this reads "3 showing · 1 hidden"; the hidden part is
                // left out when none are hidden.
                Text("${shown.size} showing${if (hidden.isEmpty()) "" else " · ${hidden.size} hidden"}", color = muted)
            }
            AppButton("Add person", { adding = true })
        }
        PersonList(file, shown, now) { editing = it }
        if (hidden.isNotEmpty()) {
            Text("Hidden", fontWeight = FontWeight.SemiBold, color = muted)
            PersonList(file, hidden, now) { editing = it }
        }
    }
    if (adding) PersonDialog(file, null, { adding = false }, { vm.addPerson(it) })
    editing?.let { person ->
        PersonDialog(file, person, { editing = null }, { vm.updatePerson(person.id, it) }, { vm.clonePerson(person.id) }, { vm.deletePerson(person.id).also { error -> if (error == null) editing = null } })
    }
}

@Composable
private fun PersonList(file: HouseholdFile, people: List<Person>, now: ZonedDateTime, onEdit: (Person) -> Unit) {
    Panel {
        people.forEach { person ->
            val balance = balanceFor(file, person.id)
            Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Mark(person.name, person.mark)
                Column(Modifier.weight(1f)) {
                    Text(person.name, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    // Any role other than "admin" reads as Member, "PIN · " appears only when a
                    // PIN is set, and the balance part is left out only when both points and money
                    // are exactly zero.
                    Text(
                        "${if (person.role == "admin") "Admin" else "Member"} · ${if (person.pin.isEmpty()) "" else "PIN · "}${doneThisWeek(file, person.id, now)} this week${if (balance.points == 0 && balance.moneyCents == 0) "" else " · ${formatPoints(balance.points, file.settings.pointsName)} · ${formatMoney(balance.moneyCents, file.settings.currency)}"}",
                        color = muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                AppButton("Edit", { onEdit(person) }, kind = ButtonKind.Secondary)
            }
        }
    }
}

@Composable
fun RewardsScreen(vm: HouseholdViewModel, file: HouseholdFile, activeId: String) {
    // Looks the active person up among all people, deleted or not; an unknown activeId gives
    // false.
    val admin = file.people.firstOrNull { it.id == activeId }?.role == "admin"
    // Visible people come first, followed by living people who are hidden.
    val people = visiblePeople(file) + livingPeople(file).filter { it.hidden }
    var payFor by remember { mutableStateOf<Person?>(null) }
    // Open ledger entries are shown newest first by their at value, keeping at most 40.
    val open = openLedger(file).sortedByDescending { it.at }.take(40)
    val date = DateTimeFormatter.ofPattern("MMM d", Locale.getDefault())
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Rewards", style = MaterialTheme.typography.headlineMedium)
        Text("Duties do not earn anything. Only chores with a reward land here.", color = muted)
        Panel {
            people.forEach { person ->
                val balance = balanceFor(file, person.id)
                // A balance counts as empty unless points or money is positive, so negative
                // balances also hide the payout button.
                val empty = balance.points <= 0 && balance.moneyCents <= 0
                Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Mark(person.name, person.mark)
                    Column(Modifier.weight(1f)) {
                        Text(person.name + if (person.hidden) " · Hidden" else "", fontWeight = FontWeight.SemiBold)
                        Text("${formatPoints(balance.points, file.settings.pointsName)} · ${formatMoney(balance.moneyCents, file.settings.currency)}", color = muted)
                    }
                    // Only admins see the button, and only for someone with something positive to
                    // pay out.
                    if (admin && !empty) AppButton("Record payout", { payFor = person }, kind = ButtonKind.Secondary)
                }
            }
        }
        Text("Recent", fontWeight = FontWeight.SemiBold, color = muted)
        Panel {
            if (open.isEmpty()) Text("Nothing earned yet.", Modifier.padding(vertical = 12.dp), color = muted)
            open.forEach { entry ->
                val day = try { Instant.parse(entry.at).atZone(ZoneId.systemDefault()).format(date) } catch (e: Exception) { "" }
                Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
                    Text("${entry.personName} · ${entry.note.ifBlank { "Adjustment" }} · $day", color = muted, style = MaterialTheme.typography.bodyMedium)
                    // Lists only the nonzero amounts; when both are zero, the line falls back to
                    // the entry's note.
                    Text(
                        listOfNotNull(
                            entry.points.takeIf { it != 0 }?.let { formatPoints(it, file.settings.pointsName) },
                            entry.moneyCents.takeIf { it != 0 }?.let { formatMoney(it, file.settings.currency) },
                        ).joinToString(" · ").ifBlank { entry.note },
                    )
                }
            }
        }
    }
    payFor?.let { person ->
        PayoutDialog(file, person, { payFor = null }, { pts, money, note -> vm.payout(person.id, pts, money, note) })
    }
}

@Composable
private fun PayoutDialog(file: HouseholdFile, person: Person, onDismiss: () -> Unit, onSave: (String, String, String) -> String?) {
    // The balance is read once, when the dialog opens, to fill in the fields.
    val balance = balanceFor(file, person.id)
    // Points are prefilled only when positive, and the field is left empty otherwise.
    var points by remember { mutableStateOf(if (balance.points > 0) balance.points.toString() else "") }
    // Cents become a two-decimal string with Locale.ROOT so the separator is always a dot, for
    // example 1250 becomes "12.50".
    var money by remember { mutableStateOf(if (balance.moneyCents > 0) "%.2f".format(Locale.ROOT, balance.moneyCents / 100.0) else "") }
    var note by remember { mutableStateOf("Payout") }
    var error by remember { mutableStateOf("") }
    AppDialog("Payout for ${person.name}", onDismiss, "This lowers the balance. It does not delete the work.") {
        if (error.isNotBlank()) Text(error, color = danger)
        // Keeps only digits, and at most 6 of them.
        AppField(points, { value -> points = value.filter { it.isDigit() }.take(6) }, file.settings.pointsName, maxLength = 6)
        // Allows digits and dots up to 8 characters; turning the text into a valid amount is left
        // to onSave.
        AppField(money, { value -> money = value.filter { it.isDigit() || it == '.' }.take(8) }, "Money", maxLength = 8)
        AppField(note, { note = it }, "Note", maxLength = 120)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A non-null result from onSave is shown as the error and the dialog stays open; null
            // closes it.
            AppButton("Record payout", { onSave(points, money, note)?.let { error = it } ?: onDismiss() })
            AppButton("Cancel", onDismiss, kind = ButtonKind.Secondary)
        }
    }
}
