package com.dordatro.allhands.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dordatro.allhands.data.Chore
import com.dordatro.allhands.data.ChoreInput
import com.dordatro.allhands.data.ChoreSchedule
import com.dordatro.allhands.data.HouseholdFile
import com.dordatro.allhands.data.Person
import com.dordatro.allhands.data.PersonInput

@Composable
private fun ChoreForm(
    file: HouseholdFile,
    chore: Chore?,
    onDismiss: () -> Unit,
    onSave: (ChoreInput) -> String?,
    onClone: () -> Unit,
    onDelete: () -> Unit,
) {
    val scroll = rememberScrollState()
    val isNew = chore == null
    // remember has no key, so every field is seeded once from chore. A different chore passed to
    // the same composition keeps the earlier values.
    var title by remember { mutableStateOf(chore?.title ?: "") }
    var kidLabel by remember { mutableStateOf(chore?.kidLabel ?: "") }
    var points by remember { mutableStateOf(chore?.points?.toString() ?: "") }
    var schedMode by remember { mutableStateOf(chore?.schedule?.mode ?: "once") }
    var interval by remember { mutableStateOf(chore?.schedule?.interval ?: "1") }
    var unit by remember { mutableStateOf(chore?.schedule?.unit ?: "hours") }
    // weekdays as a comma-separated string; blank unless the chore is weekly
    var days by remember {
        // Days are seeded only for weekly chores. Switching the mode in the form keeps whatever
        // days were picked.
        mutableStateOf(
            if (chore?.schedule == null || chore.schedule.mode != "weekly") ""
            else chore.schedule.days.joinToString(",")
        )
    }
    var startDate by remember { mutableStateOf(chore?.schedule?.startDate ?: todayIso()) }
    // A new chore defaults to per-item tracking, while an existing one keeps its stored flag.
    var needsMark by remember { mutableStateOf(if (isNew) true else chore?.needsMark ?: false) }
    var active by remember { mutableStateOf(chore?.active ?: true) }
    var category by remember { mutableStateOf(chore?.category ?: "") }
    var tracksStreak by remember { mutableStateOf(chore?.tracksStreak ?: true) }
    var size by remember { mutableStateOf(chore?.size ?: "") }
    // A set makes each person toggle add or remove exactly once. Order is not kept when it is
    // turned back into a list on save.
    var assignedIds by remember { mutableStateOf(chore?.assignedTo?.toSet() ?: setOf<Int>()) }
    var schedError by remember { mutableStateOf("") }

    fun save() {
        // Blank input, zero and digit strings too large for Int all become null here and are
        // rejected below. For example, "007" gives 7, while "0" and "99999999999" give null.
        val p = points.trim().toIntOrNull()?.takeIf { it > 0 }
        val trimmedTitle = title.trim()
        // Only one message is shown at a time. Title is checked first, then points, then the
        // schedule, then whatever onSave reports.
        if (trimmedTitle.isBlank()) { schedError = "Chore needs a title."; return }
        if (p == null) { schedError = "Enter a positive points value."; return }
        val schedule = ChoreSchedule(
            mode = schedMode,
            interval = interval,
            unit = unit,
            days = days.split(","),
            startDate = startDate,
        )
        // validateSchedule returns a message for an invalid schedule, or null when the schedule is
        // accepted.
        val scheduleError = validateSchedule(schedule)
        if (scheduleError != null) { schedError = scheduleError; return }
        val result = onSave(
            ChoreInput(
                title = trimmedTitle,
                kidLabel = kidLabel,
                points = p,
                schedule = schedule,
                needsMark = needsMark,
                assignedTo = assignedIds.toList(),
                active = active,
                category = category,
                tracksStreak = tracksStreak,
                size = size,
            )
        )
        // onSave returns null on success and a message otherwise. On failure the form stays open
        // with that message.
        if (result == null) onDismiss() else schedError = result
    }

    // The column scrolls because the chore form is taller than most screens.
    Column(modifier = Modifier.verticalScroll(scroll)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Headline(if (isNew) "Add a chore" else "Edit chore", modifier = Modifier.weight(1f))
            Text("Active", modifier = Modifier.padding(end = 8.dp))
            Switch(checked = active, onCheckedChange = { active = it })
        }
        OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("Chore title") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
        OutlinedTextField(value = kidLabel, onValueChange = { kidLabel = it }, label = { Text("Kid-friendly label (optional)") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
        OutlinedTextField(value = category, onValueChange = { category = it }, label = { Text("Category (optional)") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
        LabeledOptions("Size:", sizeOptions, size, onChange = { size = it })

        // The whole row toggles the flag, not just the checkbox.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp).clickable { tracksStreak = !tracksStreak }) {
            Checkbox(checked = tracksStreak, onCheckedChange = { tracksStreak = it })
            Text("Counts toward streaks", modifier = Modifier.padding(start = 4.dp))
        }
        Text("Uncheck for one-off or infrequent chores that shouldn't keep or break a streak.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only digits are kept, so points can never be negative or contain a sign when parsed.
            OutlinedTextField(value = points, onValueChange = { points = it.filter(Char::isDigit) }, label = { Text("Points") }, singleLine = true, modifier = Modifier.weight(1f))
            Text("   Who does it:", modifier = Modifier.padding(start = 12.dp))
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            file.people.forEach { person ->
                val selected = person.id in assignedIds
                FilterChip(
                    selected = selected,
                    onClick = {
                        assignedIds = if (selected) assignedIds - person.id else assignedIds + person.id
                    },
                    label = { Text(person.name) },
                )
            }
        }
        SectionHeader("Schedule")
        LabeledOptions("Repeat:", scheduleModes, schedMode, onChange = { schedMode = it })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Every")
            // Interval stays a digit-only string and may be blank. Checking it is left to
            // validateSchedule.
            OutlinedTextField(value = interval, onValueChange = { interval = it.filter(Char::isDigit) }, singleLine = true, modifier = Modifier.width(84.dp).padding(horizontal = 8.dp))
            LabeledOptions("", scheduleUnits, unit, onChange = { unit = it })
        }
        if (schedMode == "weekly") {
            Text("Assign weekdays:", style = MaterialTheme.typography.bodySmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                weekdayLabels.forEach { (code, label) ->
                    val selected = days.contains(code)
                    FilterChip(
                        selected = selected,
                        onClick = {
                            val set = days.split(",").filter(String::isNotBlank).toMutableSet()
                            if (selected) set.remove(code) else set.add(code)
                            days = WEEKDAYS.filter(set::contains).joinToString(",")
                        },
                        label = { Text(label) },
                    )
                }
            }
        }
        DateField("Start date:", startDate, onDateChange = { startDate = it })
        // The hint explains how the start date is used in each repeat mode.
        Text(if (schedMode == "interval") "relative to every check" else if (schedMode == "once") "one-off due date" else "when due is first calculated", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The whole row toggles the flag, not just the checkbox.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp).clickable { needsMark = !needsMark }) {
            Checkbox(checked = needsMark, onCheckedChange = { needsMark = it })
            Text("This covers multiple items — track which ones were done")
        }
        Text("Keeps per-item checkboxes so completing all items is what earns points.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (schedError.isNotBlank()) Text(schedError, modifier = Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.error)
        Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            OutlinedButton(onClick = onDismiss) { Text("Cancel") }
            // Clone and Delete only apply to a chore that already exists.
            if (!isNew) OutlinedButton(onClick = onClone) { Text("Clone") }
            if (!isNew) OutlinedButton(onClick = onDelete) { Text("Delete") }
            Button(onClick = { save() }) { Text("Save") }
        }
    }
}

@Composable
private fun PersonForm(
    file: HouseholdFile,
    person: Person?,
    onDismiss: () -> Unit,
    onSave: (PersonInput) -> String?,
    onClone: () -> Unit,
    onDelete: () -> String?,
) {
    val isNew = person == null
    var name by remember { mutableStateOf(person?.name ?: "") }
    var role by remember { mutableStateOf(person?.role ?: "kid") }
    // 3 is the mark used when there is no existing person.
    var mark by remember { mutableIntStateOf(person?.mark ?: 3) }
    var hidden by remember { mutableStateOf(person?.hidden ?: false) }
    var pin by remember { mutableStateOf("") }
    // The stored PIN is never loaded into the field. An existing PIN is represented only by the
    // "keep" action.
    var pinAction by remember { mutableStateOf(if (person?.hasPin == true) "keep" else "none") }
    var error by remember { mutableStateOf("") }
    var confirming by remember { mutableStateOf(false) }

    Column {
        Headline(if (isNew) "Add a person" else "Edit person")
        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
        LabeledOptions("Role:", listOf("kid" to "Kid", "family" to "Family member", "license_to_annoy" to "License To Annoy"), role, onChange = { role = it })
        // The colour picker appears only for kids, but mark is still sent on save for every role.
        if (role == "kid") {
            Text("Color / accent (optional)", modifier = Modifier.padding(top = 8.dp))
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
                markDetails.forEachIndexed { index, item ->
                    SegmentedButton(selected = mark == item.first, onClick = { mark = item.first }, shape = SegmentedButtonDefaults.itemShape(index, markDetails.size)) {
                        Box(modifier = Modifier.size(14.dp).clip(RoundedCornerShape(50)).background(markColor(item.first)))
                        Text(item.second, modifier = Modifier.padding(start = 5.dp), maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Show on Spend Board")
            Spacer(Modifier.weight(1f))
            // The switch shows visibility, while the stored flag is the inverse, hidden.
            Switch(checked = !hidden, onCheckedChange = { hidden = !it })
        }
        Spacer(Modifier.height(8.dp))
        Text("PIN", style = MaterialTheme.typography.bodyLarge)
        Text("A PIN lets them edit chores and people in the manager. Leave blank for no PIN.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The typed value is cut to at most 8 digits. Clearing the field falls back to "keep" for
        // someone who already has a PIN, so an empty field never removes an existing PIN.
        OutlinedTextField(value = pin, onValueChange = {
            val digits = it.filter(Char::isDigit)
            pin = digits.take(8)
            pinAction = when {
                digits.isNotEmpty() -> "set"
                person?.hasPin == true -> "keep"
                else -> "none"
            }
        }, label = { Text("PIN number") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
        Text(
            when {
                pin.isNotEmpty() -> "That PIN will be set for ${name.ifBlank { "this person" }}."
                person?.hasPin == true -> "${person.name} keeps their existing PIN. Type a new number above to change it."
                else -> "This person has no PIN."
            },
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            OutlinedButton(onClick = onDismiss) { Text("Cancel") }
            if (!isNew) OutlinedButton(onClick = onClone) { Text("Clone") }
            // Remove only sets the confirming flag; the deletion is handled after the column.
            if (!isNew) OutlinedButton(onClick = { confirming = true }) { Text("Remove") }
            Button(onClick = {
                // a typed PIN always means the PIN gets set
                val actualPinAction = if (pin.isNotEmpty()) "set" else pinAction
                val err = onSave(PersonInput(name, role, mark, hidden, actualPinAction, pin))
                if (err == null) onDismiss() else error = err
            }) { Text("Save") }
        }
    }

    if (confirming && person != null) {
        val error = onDelete()
        if (error == null) confirming = false
    }
}
