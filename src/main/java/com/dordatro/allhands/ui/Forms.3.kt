package com.dordatro.allhands.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordatro.allhands.data.Chore
import com.dordatro.allhands.data.ChoreInput
import com.dordatro.allhands.data.HouseholdFile
import com.dordatro.allhands.data.Person
import com.dordatro.allhands.data.PersonInput
import com.dordatro.allhands.data.Reward
import com.dordatro.allhands.data.emptyReward
import com.dordatro.allhands.data.parseMoneyToCents
import kotlin.math.roundToInt

// Dialog to add or edit a member; the fields live in PersonForm.
@Composable
fun PersonDialog(
    file: HouseholdFile,
    person: Person?,
    onDismiss: () -> Unit,
    onSave: (PersonInput) -> String,
    onClone: (() -> Unit)? = null,
    onDelete: (() -> String)? = null
) {
    AppDialog(
        title = if (person == null) "Add person" else "Edit person",
        onDismiss = onDismiss,
        note = "Admins run the household. A PIN is a courtesy lock on a shared device, not a password."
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

@Composable
private fun ChoreForm(
    file: HouseholdFile,
    chore: Chore?,
    onDismiss: () -> Unit,
    onSave: (ChoreInput) -> String?,
    currencySymbol: String
) {
    // Keyed on chore, so every field resets when a different chore, or none, is passed in. The
    // error and confirming flags below are not keyed and survive that switch.
    var title by remember(chore) { mutableStateOf(chore?.name ?: "") }
    var detail by remember(chore) { mutableStateOf(chore?.description ?: "") }
    // A new chore defaults to the first configured area, or an empty string when the household has
    // no areas.
    var area by remember(chore) { mutableStateOf(chore?.area ?: file.settings.areas.firstOrNull().orEmpty()) }
    var cadence by
        remember(chore) { mutableStateOf(chore?.schedule?.cadence ?: "once") }
    var weekdays by remember(chore) { mutableStateOf(chore?.schedule?.weekdays ?: listOf()) }
    var mode by remember(chore) { mutableStateOf(chore?.schedule?.mode ?: "anytime") }
    var assignees by
        remember(chore) { mutableStateOf(chore?.schedule?.assignees ?: listOf()) } // empty = everyone
    val initial = chore?.reward
    var kind by remember(chore) { mutableStateOf(initial?.kind ?: "none") }
    var pointsText by
        remember(chore) { mutableStateOf(if ((initial?.kind ?: "none") == "points") "${initial!!.points}" else "") }
    var moneyText by remember(chore) {
        mutableStateOf(
            if ((initial?.kind ?: "none") == "money") {
                ChoreRewardFormat.center(initial!!.cents.toLong())
            } else ""
        )
    }
    var privilege by
        remember(chore) { mutableStateOf(if ((initial?.kind ?: "none") == "privilege") initial!!.label else "") }
    var paused by remember(chore) { mutableStateOf(chore?.isPaused ?: false) }
    var error by remember { mutableStateOf("") }
    var confirming by remember { mutableStateOf(false) }

    Section("Chore") {
        AppTextField("Title", title, { title = it }, placeholder = "e.g. Wash dishes")
        AppTextField(
            "Description (optional)",
            detail,
            { detail = it },
            placeholder = "e.g. Water flower pots",
            singleLine = false
        )
        FieldLabel("Area")
        PickerField("Area", file.settings.areas, area, { item: String -> area = item }, placeholder = "Pick an area")
    }

    Section("Schedule") {
        FieldLabel("How often")
        SegmentedOption(
            CADENCES.map { it.first to it.second },
            cadence,
            { value: String -> cadence = value })
        if (cadence == "daily" || cadence == "weekly") {
            FieldLabel("On")
            if (cadence == "weekly") {
                // Weekdays are stored as indices into Household.WEEKDAYS and shown as their joined
                // names. Picking a day toggles it, and the list is kept sorted. A name not in the
                // list is ignored.
                PickerField("On", Household.WEEKDAYS, weekdays.joinToString(", ") { Household.WEEKDAYS[it] }, { item: String ->
                    val i = Household.WEEKDAYS.indexOf(item)
                    if (i < 0) return@PickerField
                    weekdays = if (i in weekdays) weekdays.filterNot { it == i } else (weekdays + i).sorted()
                }, placeholder = "Pick days", allowMulti = true)
            }
            SegmentedOption(
                listOf("anytime" to "Anytime", "sequential" to "One at a time"),
                mode,
                { value: String -> mode = value })
        }
    }

    Section("Who can claim it") {
        Text(
            "${if (assignees.isEmpty()) "Everyone" else "Only ${assignees.size} person${if (assignees.size == 1) "" else "s"}"}. " +
                "Tap a name to toggle.",
            color = Subtext, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp)
        )
        // Archived people are hidden here. Their ids already in assignees stay, and the summary
        // above still counts them.
        DuoGrid(items = file.people.filter { !it.archived },
            columnAligned = false,
            gap = 6.dp,
            key = { person: Person -> person.id }) { person ->
            val on = assignees.contains(person.id)
            SelectRow(
                person.name, "${PERSON_TYPES.getValue(person.type).label}${if (person.type == "adult") " · ${levelLabel(person.level)}" else ""}", on, { value: Boolean ->
                    assignees = if (on) assignees.filter { it != person.id } else assignees + person.id
                })
        }
    }

    Section("Reward") {
        SegmentedOption(
            REWARD_KINDS.map { it.first to it.second },
            kind,
            { value: String -> kind = value })
        if (kind == "points") AppTextField(
            "Points",
            pointsText,
            { pointsText = it },
            placeholder = "e.g. 25",
            numeric = true
        )
        if (kind == "money") AppTextField(
            "Amount ($)",
            moneyText,
            { moneyText = it },
            placeholder = "e.g. 2.50",
            numeric = true
        )
        if (kind == "privilege") {
            AppTextField("Privilege", privilege, { privilege = it }, placeholder = "e.g. Choose dinner")
            Text(
                "If a manager approves, the recipient turns in the QR code on their assignment - " +
                    "scan it to show you the card (and any text) before you mark the assignment done.",
                color = Subtext, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)
            )
        }
    }

    // Pausing is only offered when editing, so a new chore is always saved unpaused.
    if (chore != null) {
        Section("Status") {
            SwitchRow(
                "Paused - hide from claims",
                paused,
                { value: Boolean -> paused = value },
                "Stops future generation; open assignments stay as-is.")
        }
    }

    // Points are parsed as a decimal and rounded, so "2.6" becomes 3 and unparseable text becomes
    // 0. When parseMoneyToCents returns null, cents is set to -1, so a bad amount is not passed on
    // as a zero reward.
    FormActions(onCancel = onDismiss, onSave = {
        val reward = when (kind) {
            "points" -> Reward(
                "points", pointsText.toDoubleOrNull()?.roundToInt() ?: 0, 0, ""
            )

            "money" -> Reward("money", 0, parseMoneyToCents(moneyText) ?: -1, "")
            "privilege" -> Reward("privilege", 0, 0, privilege)
            else -> emptyReward()
        }
        val err = onSave(
            ChoreInput(
                title,
                detail,
                area,
                cadence,
                if (listOf("daily", "weekly").contains(cadence)) weekdays else listOf(),
                mode,
                assignees,
                reward,
                paused
            )
        )
        if (err == null) onDismiss() else error = err
    }, saveLabel = if (chore == null) "Save chore" else "Save changes", cancelLabel = "Cancel")
}
