package com.dordatro.allhands.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dordatro.allhands.data.HouseholdFile
import com.dordatro.allhands.data.Person
import com.dordatro.allhands.data.PersonInput
import com.dordatro.allhands.data.adminCount
import com.dordatro.allhands.data.livingPeople
import com.dordatro.allhands.data.visibleAdminCount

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
    // True only when editing an admin and the household has at most one admin. A new person never
    // counts, so the Member chip stays usable when adding.
    val lastAdmin = person?.role == "admin" && adminCount(file) <= 1
    // The person's own id is passed so that only other visible admins are counted. Zero means
    // hiding this person would leave no admin showing.
    val onlyVisibleAdmin = person != null && person.role == "admin" && !person.hidden &&
        visibleAdminCount(file, person.id) == 0
    val name = remember { mutableStateOf(person?.name.orEmpty()) }
    val role = remember { mutableStateOf(person?.role ?: "member") }
    // A new person's default mark cycles through the six marks by the number of living people. For
    // example, 7 living people gives mark 1.
    val mark = remember { mutableIntStateOf(person?.mark ?: (livingPeople(file).size % 6)) }
    val hidden = remember { mutableStateOf(person?.hidden ?: false) }
    val pin = remember { mutableStateOf("") }
    val pinAction = remember { mutableStateOf("keep") }
    val error = remember { mutableStateOf("") }
    val confirming = remember { mutableStateOf(false) }

    // The confirmation replaces the whole form. The early return keeps the fields hidden until the
    // user chooses.
    if (confirming.value && onDelete != null) {
        Text("Remove ${person?.name}? Their past work stays in the history.", color = muted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A non-null result is an error message. It closes the confirmation and shows the
            // message above the form. Null leaves the confirmation as is.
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
        // These six marks match the range of the default mark.
        for (i in 0..5) {
            val ring = if (mark.intValue == i) ink else Color.Transparent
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
            // Keeps only the first four digits, so "12a345" becomes "1234". Typing resets the
            // action to keep, which cancels an earlier Remove PIN.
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
    if (person?.pin.orEmpty().isNotEmpty()) {
        AppButton(
            if (pinAction.value == "clear") "PIN will be removed" else "Remove PIN",
            {
                // Clearing empties the typed PIN so it does not conflict with the clear action.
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
        // For the only visible admin, the switch is disabled while showing, so it cannot be
        // hidden. It stays usable once hidden is on.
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
        // Clone runs before the form closes.
        AppButton("Clone onto the same chores", { onClone(); onDismiss() }, kind = ButtonKind.Ghost)
    }
    if (person != null && onDelete != null) {
        AppButton("Remove person", { confirming.value = true }, kind = ButtonKind.Danger)
    }
}
