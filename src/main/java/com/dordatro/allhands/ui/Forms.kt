/*
 * Compose dialogs and forms for adding and editing chores and household members. Each public
 * dialog wraps a private form in AppDialog. The form seeds remembered state from the item being
 * edited, or from defaults when adding. On save it builds an input object and hands it to onSave:
 * a null result closes the dialog through onDismiss, and a returned message is shown above the
 * fields. Both forms swap their whole body for a confirmation view while a delete flag is set. The
 * person form also limits role and hidden changes using the household's admin counts, and it
 * leaves turning the PIN state into an action to saveForm.
 */
package com.dordatro.allhands.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dordatro.allhands.data.AREAS
import com.dordatro.allhands.data.Chore
import com.dordatro.allhands.data.ChoreInput
import com.dordatro.allhands.data.HouseholdFile
import com.dordatro.allhands.data.MARK_COUNT
import com.dordatro.allhands.data.Person
import com.dordatro.allhands.data.PersonInput
import com.dordatro.allhands.data.Reward
import com.dordatro.allhands.data.adminCount
import com.dordatro.allhands.data.emptyReward
import com.dordatro.allhands.data.livingPeople
import com.dordatro.allhands.data.visibleAdminCount
import java.util.Locale
import kotlin.math.roundToInt

// Wraps the chore form in an app dialog whose title depends on whether a chore is being edited.
@Composable
fun ChoreDialog(
    file: HouseholdFile,
    chore: Chore?,
    onDismiss: () -> Unit,
    onSave: (ChoreInput) -> String?,
    onClone: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
) {
    AppDialog(
        title = if (chore == null) "Add chore" else "Edit chore",
        onDismiss = onDismiss,
        description = "Assign one person or several. A reward is optional.",
    ) {
        ChoreForm(file, chore, onDismiss, onSave, onClone, onDelete)
    }
}

// Form for adding or editing a chore; deleting asks for confirmation first.
@Composable
private fun ChoreForm(
  file: HouseholdFile,
  chore: Chore?,
  onDismiss: () -> Unit,
  onSave: (ChoreInput) -> String?,
  onClone: (() -> Unit)?,
  onDelete: (() -> Unit)?,
) {
  // Only people with no deletedAt get a chip below; hidden people are still listed, with a " ·
  // Hidden" suffix. Any other ids already in assigneeIds have no chip, so they stay in the list
  // that is saved.
  val active = file.people.filter { it.deletedAt == null }
  // remember has no keys, so every field is seeded once, when the form first composes. If a
  // different chore is passed while the form stays composed, the old values remain.
  var title by remember { mutableStateOf(chore?.title ?: "") }
  var detail by remember { mutableStateOf(chore?.detail ?: "") }
  var area by remember { mutableStateOf(chore?.area ?: "Kitchen") }
  var cadence by remember { mutableStateOf(chore?.cadence ?: "daily") }
  var weekdays by remember { mutableStateOf(chore?.weekdays ?: listOf()) }
  var mode by remember { mutableStateOf(chore?.mode ?: "each") }
  var assignees by remember { mutableStateOf(chore?.assigneeIds ?: listOf()) }
  var rewardKind by remember { mutableStateOf(chore?.reward?.kind ?: "none") }
  var points by remember {
    // Points text is seeded only when the saved reward is of the points kind; any other kind
    // leaves it empty.
    mutableStateOf(chore?.reward?.takeIf { it.kind == "points" }?.points?.toString() ?: "")
  }
  var money by remember {
    mutableStateOf(chore?.reward?.takeIf { it.kind == "money" }?.moneyCents?.let { String.format(Locale.ROOT, "%.2f", it / 100.0) } ?: "")
  }
  var privilege by remember {
    mutableStateOf(chore?.reward?.takeIf { it.kind == "privilege" }?.label ?: "")
  }
  // A null chore makes the comparison false, so a new chore starts unpaused.
  var paused by remember { mutableStateOf(chore?.paused == true) }
  var error by remember { mutableStateOf("") }
  var confirmingDelete by remember { mutableStateOf(false) }
  // The current area is appended so that a chore whose area is not in AREAS still shows a selected
  // chip. distinct drops the copy when the area is already listed, keeping its first position.
  val areas = (AREAS + area).distinct()

  // The early return replaces the whole form with the confirmation. The field state stays
  // remembered, so "Keep it" brings back the unsaved entries.
  if (confirmingDelete && onDelete != null) {
    Text("Delete this chore? Rewards already earned stay in the history.", color = muted)
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top,
    ) {
      AppButton("Delete chore", onClick = onDelete, kind = ButtonKind.Danger)
      AppButton("Keep it", onClick = { confirmingDelete = false }, kind = ButtonKind.Secondary)
    }
    return
  }

  if (error.isNotBlank()) {
    Text(error, color = danger)
  }
  AppField(title, { title = it }, "Name", maxLength = 80)
  AppField(
    detail,
    { detail = it },
    "Note",
    hint = "Optional. Where the soap is, how it should look.",
    singleLine = false,
    minLines = 3,
    maxLength = 280,
  )
  Text("Area", fontWeight = FontWeight.SemiBold)
  Column(
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    areas.chunked(2).forEach { row ->
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
      ) {
        row.forEach { option ->
          ChoiceChip(option, area == option, { area = option }, Modifier.weight(1f))
        }
        // With an odd number of areas the last row holds one chip. The spacer takes the second
        // weight so that chip stays half width; for example, five areas give rows of 2, 2 and 1.
        if (row.size == 1) {
          Spacer(Modifier.weight(1f))
        }
      }
    }
  }

  Text("How often", fontWeight = FontWeight.SemiBold)
  Column(
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // Five cadences give rows of 2, 2 and 1. This grid adds no spacer, so the last chip ("When
    // needed") spans the full width.
    listOf(
      "daily" to "Daily",
      "weekly" to "Weekly",
      "monthly" to "Monthly",
      "once" to "Once",
      "as-needed" to "When needed",
    ).chunked(2).forEach { row ->
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
      ) {
        row.forEach { (value, label) ->
          ChoiceChip(label, cadence == value, { cadence = value }, Modifier.weight(1f))
        }
      }
    }
  }

  // Weekdays are only editable for daily and weekly. The chosen days are kept when the cadence
  // changes, and they are still sent in ChoreInput.
  if (cadence == "daily" || cadence == "weekly") {
    Text("Days", fontWeight = FontWeight.SemiBold)
    Text(
      if (cadence == "daily") "Leave them all off to repeat every day."
      else "Leave them all off to show it all week. Pick a day if it should only appear then.",
      color = muted,
      style = MaterialTheme.typography.bodySmall,
    )
    WeekdayPicker(weekdays) { weekdays = it }
  }

  Text("Who", fontWeight = FontWeight.SemiBold)
  active.forEach { person ->
    val selected = assignees.contains(person.id)
    Row(
      modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Tapping toggles membership. Added ids go to the end, so the list keeps the order in which
      // people were picked.
      ChoiceChip(
        "${person.name}${if (person.hidden) " · Hidden" else ""}",
        selected,
        { assignees = if (selected) assignees - person.id else assignees + person.id },
        Modifier.weight(1f),
      )
    }
  }
  // The mode choice only appears with more than one assignee, but mode is always sent, starting as
  // the chore's mode or "each".
  if (assignees.size > 1) {
    Text("If several people are assigned", fontWeight = FontWeight.SemiBold)
    listOf(
      Triple("each", "Each person", "Everyone assigned does their own."),
      Triple("any", "Anyone", "The first person done clears it and gets the reward."),
      Triple("turns", "Take turns", "It rotates so the same person is not stuck with it."),
    ).forEach { (value, label, description) ->
      Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        ChoiceChip(label, mode == value, { mode = value }, Modifier.fillMaxWidth())
        Text(description, color = muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 4.dp, top = 2.dp))
      }
    }
  } else {
    Text("One person is assigned, so this is theirs alone.", color = muted)
  }

  Text("Reward", fontWeight = FontWeight.SemiBold)
  Column(
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    listOf(
      "none" to "No reward",
      "points" to "Points",
      "money" to "Money",
      "privilege" to "Privilege",
    ).chunked(2).forEach { row ->
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
      ) {
        row.forEach { (value, label) ->
          ChoiceChip(label, rewardKind == value, { rewardKind = value }, Modifier.weight(1f))
        }
      }
    }
  }
  if (rewardKind == "points") {
    AppField(
      points,
      { points = it.filter(Char::isDigit).take(6) },
      "How many ${file.settings.pointsName}",
      maxLength = 6,
    )
  }
  if (rewardKind == "money") {
    AppField(
      money,
      { money = it.filter { char -> char.isDigit() || char == '.' }.take(8) },
      "Amount (${file.settings.currency})",
      maxLength = 8,
    )
  }
  if (rewardKind == "privilege") {
    AppField(
      privilege,
      { privilege = it },
      "Privilege",
      hint = "A movie night, a later bedtime, choosing dinner.",
      maxLength = 80,
    )
  }
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(horizontalAlignment = Alignment.Start) {
      Text("Paused", fontWeight = FontWeight.SemiBold)
      Text(if (paused) "Off the board" else "Showing", color = muted, style = MaterialTheme.typography.bodySmall)
    }
    Switch(
      checked = paused,
      onCheckedChange = { paused = it },
      colors =
        SwitchDefaults.colors(
          checkedThumbColor = surface,
          checkedTrackColor = spruce,
        ),
    )
  }
  Row(
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.Top,
  ) {
    AppButton(if (chore == null) "Add chore" else "Save chore", onClick = {
      val reward =
        when (rewardKind) {
          "points" -> Reward(kind = "points", points = points.toIntOrNull() ?: 0)
          "money" -> Reward(kind = "money", moneyCents = ((money.toDoubleOrNull() ?: 0.0) * 100).roundToInt())
          "privilege" -> Reward(kind = "privilege", label = privilege)
          else -> emptyReward()
        }
      val result =
        onSave(
          ChoreInput(
            title = title,
            detail = detail,
            area = area,
            cadence = cadence,
            weekdays = weekdays,
            mode = mode,
            assigneeIds = assignees,
            reward = reward,
            paused = paused,
          )
        )
      // A returned message means the input was rejected.
      if (result == null) onDismiss() else error = result
    })
    AppButton("Cancel", onClick = onDismiss, kind = ButtonKind.Secondary)
  }
  if (chore != null && onClone != null) {
    // Clone calls onClone and then closes. Unsaved edits in the form are not passed to it.
    AppButton("Clone chore", onClick = {
      onClone()
      onDismiss()
    }, kind = ButtonKind.Ghost)
  }
  if (chore != null && onDelete != null) {
    // This only raises the flag; onDelete runs from the confirmation view.
    AppButton("Delete chore", onClick = { confirmingDelete = true }, kind = ButtonKind.Danger)
  }
}

// Dialog to add or edit a member; the fields live in PersonForm.
@Composable
fun PersonDialog(
    file: HouseholdFile,
    person: Person?,
    onDismiss: () -> Unit,
    onSave: (PersonInput) -> String?,
    onClone: (() -> Unit)? = null,
    onDelete: (() -> String?)? = null
) {
    AppDialog(
        title = if (person == null) "Add person" else "Edit person",
        onDismiss = onDismiss,
        description = "Admins run the household. A PIN is a courtesy lock on a shared device, not a password."
    ) {
        PersonForm(
            file = file,
            person = person,
            onDismiss = onDismiss,
            onSave = onSave,
            onClone = onClone,
            onDelete = onDelete
        )
    }
}

// The form for adding or editing a person.
// It lays out the name, role, mark, PIN and hidden switch, and the save, cancel, clone and remove actions.
@Composable
private fun PersonForm(
    file: HouseholdFile,
    person: Person?,
    onDismiss: () -> Unit,
    onSave: (PersonInput) -> String?,
    onClone: (() -> Unit)?,
    onDelete: (() -> String?)?,
) {
    // lastAdmin is true only when an existing admin is edited and adminCount is at most 1. It is
    // always false for a new person.
    val lastAdmin = person?.role == "admin" && adminCount(file) <= 1
    // onlyVisibleAdmin holds for a shown admin when visibleAdminCount for this file and id returns
    // 0. It locks the hidden switch in the off position.
    val onlyVisibleAdmin = person != null && person.role == "admin" && !person.hidden &&
        visibleAdminCount(file, person.id) == 0
    val name = remember { mutableStateOf(person?.name.orEmpty()) }
    val role = remember { mutableStateOf(person?.role ?: "member") }
    // A new person's mark cycles through the available marks by headcount. For example, 7 living
    // people with a mark count of 6 give index 1.
    val mark = remember { mutableIntStateOf(person?.mark ?: (livingPeople(file).size % MARK_COUNT)) }
    val hidden = remember { mutableStateOf(person?.hidden ?: false) }
    // The field always starts empty, even when a PIN exists, so the stored PIN never appears here.
    // pinAction starts as "keep".
    val pin = remember { mutableStateOf("") }
    val pinAction = remember { mutableStateOf("keep") }
    val error = remember { mutableStateOf("") }
    val confirming = remember { mutableStateOf(false) }

    if (confirming.value && onDelete != null) {
        Text("Remove ${person?.name}? Their past work stays in the history.", color = muted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A non-null message from onDelete leaves the confirmation and shows the message above
            // the form. On null nothing changes here; closing is left to the caller.
            AppButton("Remove person", { onDelete()?.let { confirming.value = false; error.value = it } }, kind = ButtonKind.Danger)
            AppButton("Keep them", { confirming.value = false }, kind = ButtonKind.Secondary)
        }
        return
    }

    if (error.value.isNotBlank()) Text(error.value, color = danger)
    AppField(name.value, { name.value = it }, "Name", maxLength = 40)

    Text("Role", fontWeight = FontWeight.SemiBold)
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ChoiceChip("Member", role.value == "member", {
            // When lastAdmin is true the chip still responds to taps, but the role stays admin.
            if (!lastAdmin) role.value = "member"
        }, Modifier.weight(1f))
        ChoiceChip("Admin", role.value == "admin", {
            role.value = "admin"
        }, Modifier.weight(1f))
    }
    if (lastAdmin) {
        Text("The household needs at least one admin.", color = muted, style = MaterialTheme.typography.bodySmall)
    }

    Text("Mark", fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (i in 0 until MARK_COUNT) {
            val ring = if (mark.intValue == i) ink else Color.Transparent
            // Unselected marks get a zero-width transparent border. The padding keeps every mark
            // the same size whether or not it is ringed.
            Box(modifier = Modifier.border(if (mark.intValue == i) 2.dp else 0.dp, ring, CircleShape).padding(2.dp)) {
                Mark(
                    name = name.value.ifBlank { "A" },
                    index = i,
                    modifier = Modifier.clickable { mark.intValue = i },
                )
            }
        }
    }

    AppField(
        pin.value,
        {
            // The PIN keeps at most four digits. Typing resets a pending Remove PIN back to
            // "keep", but any digits left in the field make saveForm choose "set".
            pin.value = it.filter { c -> c.isDigit() }.take(4)
            pinAction.value = "keep"
        },
        "PIN",
        hint = if (person?.pin.orEmpty().isNotEmpty()) {
            "A PIN is set. Enter 4 digits to replace it, or remove it."
        } else {
            "Optional. 4 digits. Stops someone else signing in as this person."
        },
        maxLength = 4,
    )
    // Remove PIN is offered only when the person already has a PIN.
    if (person?.pin.orEmpty().isNotEmpty()) {
        AppButton(
            if (pinAction.value == "clear") "PIN will be removed" else "Remove PIN",
            {
                // The field is emptied so that saveForm falls through to the "clear" action
                // instead of "set".
                pin.value = ""
                pinAction.value = "clear"
            },
            kind = ButtonKind.Ghost,
        )
    }

    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("Hidden", fontWeight = FontWeight.SemiBold)
            Text(
                if (hidden.value) "Off the board" else "Showing",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Switch(
            checked = hidden.value,
            onCheckedChange = {
                if (!onlyVisibleAdmin || hidden.value) hidden.value = it
            },
            enabled = !onlyVisibleAdmin || hidden.value,
            colors = SwitchDefaults.colors(checkedThumbColor = surface, checkedTrackColor = spruce),
        )
    }
    if (onlyVisibleAdmin) {
        Text("Show another admin before hiding this one.", color = muted, style = MaterialTheme.typography.bodySmall)
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AppButton(
            label = if (person == null) "Add person" else "Save person",
            onClick = {
                saveForm(onSave, onDismiss, pin, pinAction, name, role, mark, hidden, error)
            },
        )
        AppButton("Cancel", onDismiss, kind = ButtonKind.Secondary)
    }
    if (person != null && onClone != null) {
        // Clone calls onClone and then closes; edits not yet saved are not included.
        AppButton("Clone onto the same chores", { onClone(); onDismiss() }, kind = ButtonKind.Ghost)
    }
    if (person != null && onDelete != null) {
        AppButton("Remove person", { confirming.value = true }, kind = ButtonKind.Danger)
    }
}

// A typed PIN means "set"; otherwise the keep or clear choice stands. Null from onSave closes the
// form, and a message is shown in it.
private fun saveForm(
    onSave: (PersonInput) -> String?,
    onDismiss: () -> Unit,
    pin: MutableState<String>,
    pinAction: MutableState<String>,
    name: MutableState<String>,
    role: MutableState<String>,
    mark: MutableIntState,
    hidden: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // Typed digits always win. For example, "1234" gives "set"; an empty field after Remove PIN
    // gives "clear"; an empty field otherwise gives "keep".
    val action = if (pin.value.isNotEmpty()) "set" else pinAction.value
    // Arguments are positional: name, role, mark, hidden, action, pin. Assigning the message makes
    // let return a non-null Unit, so onDismiss runs only when onSave returns null.
    onSave(PersonInput(name.value, role.value, mark.intValue, hidden.value, action, pin.value))?.let { error.value = it } ?: onDismiss()
}
