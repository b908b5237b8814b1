/*
 * Renders the day's chore board in Compose. TodayScreen takes the items boardItems returns for the
 * current filter and narrows them with a local search query. It then groups them into open,
 * when-needed and done sections and passes each item to ChoreRow. ChoreRow works out which Done
 * and Undo actions to offer from canMark, the active person and the item's completions, and
 * reports taps through the view model's complete and undo functions. Filter changes go straight to
 * the view model. The query and menu selections are plain remembered state, so they reset when the
 * composable leaves the composition.
 */
package com.dordatro.allhands.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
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
import com.dordatro.allhands.data.Completion
import com.dordatro.allhands.data.HouseholdFile
import com.dordatro.allhands.data.HouseholdViewModel
import com.dordatro.allhands.data.boardItems
import com.dordatro.allhands.data.cadenceLabel
import com.dordatro.allhands.data.canMark
import com.dordatro.allhands.data.doneThisWeek
import com.dordatro.allhands.data.lastDoneLabel
import com.dordatro.allhands.data.livingPeople
import com.dordatro.allhands.data.modeLabel
import com.dordatro.allhands.data.rewardLabel
import com.dordatro.allhands.data.visiblePeople
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun TodayScreen(
    vm: HouseholdViewModel,
    file: HouseholdFile,
    activeId: String,
    filter: String,
    now: ZonedDateTime,
    onAddChore: () -> Unit,
) {
    val activePerson = file.people.find { it.id == activeId }
    // If activeId matches nobody, the safe call yields null, which never equals "admin", so the
    // screen falls back to non-admin controls.
    val isAdmin = activePerson?.role == "admin"
    val people = visiblePeople(file)
    val activeChores = file.chores.filter { it.deletedAt == null }
    var query by remember { mutableStateOf("") }
    val today = now.toLocalDate()
    // A blank query keeps every item. Otherwise the trimmed query is matched case-insensitively
    // against title, detail, area and assigned names joined by spaces, so " mop " matches a chore
    // titled "Mop floor".
    val items = boardItems(file, today, filter).filter { item ->
        query.isBlank() || "${item.chore.title} ${item.chore.detail} ${item.chore.area} ${item.people.joinToString(" ") { it.name }}".contains(query.trim(), true)
    }
    // Counted after the search filter, so the header's open count shrinks while a query is active.
    val openItems = items.count { it.section == "open" }
    // The search field only appears for boards with more than 6 active chores or more than 4
    // visible people.
    val showSearch = activeChores.size > 6 || people.size > 4
    // Sections keep this fixed order, and any section with no rows is dropped.
    val sections = listOf(
        "open" to "Open",
        "when-needed" to "When needed",
        "done" to "Done",
    ).mapNotNull { (section, label) ->
        val rows = items.filter { it.section == section }
        // `section to label to rows` nests as Pair(Pair(section, label), rows), which is why the
        // header text is read as header.second below.
        if (rows.isEmpty()) null else section to label to rows
    }
    // Day and month names follow the device's default locale.
    val dateLabel = DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.getDefault()).format(now)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Bottom) {
            Column(Modifier.weight(1f)) {
                Text("Today", style = MaterialTheme.typography.headlineMedium)
                // Only open items count here, so a board holding just when-needed or done items
                // still reads "nothing expected".
                Text(if (openItems > 0) "$dateLabel · $openItems open" else "$dateLabel · nothing expected", color = muted, style = MaterialTheme.typography.bodyMedium)
            }
            if (isAdmin) AppButton("Add chore", onAddChore)
        }
        // The filter chips and the weekly tally below each get their own scroll state, so they
        // scroll independently.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            ChoiceChip("Everyone", filter == "all", { vm.setFilter("all") })
            people.forEach { person -> ChoiceChip(person.name, filter == person.id, { vm.setFilter(person.id) }) }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            Text("This week", color = muted)
            people.forEach { person -> Text("${person.name} ${doneThisWeek(file, person.id, now)}", color = muted) }
        }
        if (showSearch) {
            AppField(query, { query = it }, "Search chores", maxLength = 80)
        }
        // Only admins see the starter prompt, so non-admins see no prompt when the board has no
        // chores.
        if (activeChores.isEmpty() && isAdmin) {
            Panel { Column(Modifier.padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("No chores yet. Start with a few duties, then change whatever does not fit.", color = muted)
                AppButton("Add starter chores", { vm.addStarter() })
            } }
        }
        // This covers chores that exist but are all removed by the filter or the search.
        if (activeChores.isNotEmpty() && items.isEmpty()) {
            Panel { Text("Nothing expected today.", Modifier.padding(vertical = 12.dp), color = muted) }
        }
        sections.forEach { (header, rows) ->
            Text(header.second, color = muted, fontWeight = FontWeight.SemiBold)
            Panel {
                rows.forEach { item ->
                    ChoreRow(file, item.chore, item.status, item.section == "done", item.completions, now, activeId, isAdmin, vm::complete, vm::undo)
                }
            }
        }
    }
}

/**
 * Draws one chore with its meta line, its status, and the completion actions the active person is
 * allowed to take.
 */
@Composable
private fun ChoreRow(
    file: HouseholdFile,
    chore: Chore,
    status: String,
    done: Boolean,
    completions: List<Completion>,
    now: ZonedDateTime,
    activeId: String,
    isAdmin: Boolean,
    onComplete: (String, String) -> Unit,
    onUndo: (String) -> Unit,
) {
    val today = now.toLocalDate()
    val activeCanMark = canMark(file, chore, activeId, today)
    // These are other living people who may mark the chore today. Admins use this list to record
    // completions on their behalf.
    val otherMarkers = livingPeople(file).filter { it.id != activeId && canMark(file, chore, it.id, today) }
    val activeCompletion = completions.find { it.personId == activeId }
    val otherCompletions = completions.filter { it.personId != activeId }
    // A last-done line is only computed for as-needed chores. Other cadences pass null and show
    // nothing.
    val lastDone = if (chore.cadence == "as-needed") lastDoneLabel(file, chore.id, today, now.zone) else null
    // The remember keys include the joined marker ids, so when the set of eligible people changes,
    // the selection resets to the first of them. It becomes "" when nobody is eligible.
    var selectedMarker by remember(chore.id, otherMarkers.joinToString { it.id }) { mutableStateOf(otherMarkers.firstOrNull()?.id ?: "") }
    // Same reset rule as the marker selection, keyed on the other people's completion ids.
    var selectedUndo by remember(chore.id, otherCompletions.joinToString { it.id }) { mutableStateOf(otherCompletions.firstOrNull()?.id ?: "") }
    var markerMenu by remember { mutableStateOf(false) }
    var undoMenu by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(chore.title, color = if (done) muted else ink, fontWeight = FontWeight.SemiBold)
        Text("${chore.area} · ${cadenceLabel(chore)} · ${modeLabel(chore)} · ${rewardLabel(chore.reward, file.settings)}", color = muted, style = MaterialTheme.typography.bodyMedium)
        Text(status)
        if (chore.detail.isNotBlank()) Text(chore.detail, color = muted, maxLines = 3, style = MaterialTheme.typography.bodyMedium)
        lastDone?.let { Text(it, color = muted, style = MaterialTheme.typography.bodyMedium) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Marking for oneself depends only on canMark, not on the admin role.
            if (activeCanMark) ButtonWithIcon("Done") { onComplete(chore.id, activeId) }
            // With exactly one other eligible person the admin gets a direct button. With more,
            // the dropdown below is used instead.
            if (isAdmin && otherMarkers.size == 1) AppButton("Done for ${otherMarkers[0].name}", { onComplete(chore.id, otherMarkers[0].id) }, kind = ButtonKind.Secondary)
            if (isAdmin && otherMarkers.size > 1) {
                Column {
                    // Shows "Choose" if the remembered id is not among the current markers.
                    AppButton(otherMarkers.find { it.id == selectedMarker }?.name ?: "Choose", { markerMenu = true }, Modifier.width(150.dp), ButtonKind.Secondary)
                    DropdownMenu(markerMenu, { markerMenu = false }) {
                        otherMarkers.forEach { person -> DropdownMenuItem(text = { Text(person.name) }, onClick = { selectedMarker = person.id; markerMenu = false }) }
                    }
                }
                // The blank check stops a completion being sent with an empty person id.
                AppButton("Mark", { if (selectedMarker.isNotBlank()) onComplete(chore.id, selectedMarker) }, kind = ButtonKind.Secondary)
            }
            // Any person can undo their own completion. Undoing someone else's needs the admin
            // role.
            activeCompletion?.let { AppButton("Undo", { onUndo(it.id) }, kind = ButtonKind.Ghost) }
            if (isAdmin && otherCompletions.size == 1) AppButton("Undo ${otherCompletions[0].personName}", { onUndo(otherCompletions[0].id) }, kind = ButtonKind.Ghost)
            if (isAdmin && otherCompletions.size > 1) {
                Column {
                    // The fallback label is used when the remembered completion id no longer
                    // matches any completion.
                    AppButton(otherCompletions.find { it.id == selectedUndo }?.personName ?: "Undo", { undoMenu = true }, Modifier.width(140.dp), ButtonKind.Ghost)
                    DropdownMenu(undoMenu, { undoMenu = false }) {
                        otherCompletions.forEach { completion -> DropdownMenuItem(text = { Text(completion.personName) }, onClick = { selectedUndo = completion.id; undoMenu = false }) }
                    }
                }
                AppButton("Undo", { if (selectedUndo.isNotBlank()) onUndo(selectedUndo) }, kind = ButtonKind.Ghost)
            }
        }
    }
}

/**
 * A filled button with a check icon and a minimum height of 48dp. The leading spaces in the label
 * give the gap after the icon.
 */
@Composable
private fun ButtonWithIcon(text: String, onClick: () -> Unit) {
    Button(onClick, Modifier.heightIn(min = 48.dp), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(spruce, surface)) {
        Icon(Icons.Filled.Check, null)
        Text("  $text", fontWeight = FontWeight.SemiBold)
    }
}
