package com.dordatro.allhands.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dordatro.allhands.data.HouseholdViewModel
import com.dordatro.allhands.data.JSON_LOCATION_MAX
import com.dordatro.allhands.data.SettingsPatch

/**
 * Settings panel body: household fields, week start choice and the save button.
 * A message returned by saving is shown in [error]; a blank message clears it.
 */

@Composable
internal fun SettingsPanelContent(
    vm: HouseholdViewModel,
    householdName: MutableState<String>,
    weekStartsOn: MutableIntState,
    pointsName: MutableState<String>,
    currency: MutableState<String>,
    jsonLocation: MutableState<String>,
    error: MutableState<String>,
    notice: MutableState<String>,
) {
    // The fields appear top to bottom in the same order as the values in the SettingsPatch built
    // by saveSettings, with 12 dp between each.
    Column(
        modifier = Modifier.padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AppField(householdName.value, { householdName.value = it }, "Household name", maxLength = 60)
        Text("Week starts", fontWeight = FontWeight.SemiBold)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Sunday is stored as 0 and Monday as 1, so any other stored value leaves both chips
            // unselected until one is tapped.
            ChoiceChip("Sunday", weekStartsOn.intValue == 0, { weekStartsOn.intValue = 0 }, modifier = Modifier.weight(1f))
            ChoiceChip("Monday", weekStartsOn.intValue == 1, { weekStartsOn.intValue = 1 }, modifier = Modifier.weight(1f))
        }
        AppField(
            pointsName.value,
            { pointsName.value = it },
            "What points are called",
            hint = "Points stays neutral. A family can rename them.",
            maxLength = 24,
        )
        AppField(currency.value, { currency.value = it }, "Currency symbol", maxLength = 4)
        // This field uses the same JSON_LOCATION_MAX constant as the data package and opens at two
        // lines, so a long path can wrap.
        AppField(
            jsonLocation.value,
            { jsonLocation.value = it },
            "Where the JSON lives",
            hint = "Locate the drive and name the file. The path fills this field so you can copy it and send it to the rest of the household. Edit the wording if a cloud drive only shows the file name, then save.",
            singleLine = false,
            minLines = 2,
            maxLength = JSON_LOCATION_MAX,
        )
        // Error and notice are checked separately, so both messages can show at once, and a blank
        // one takes no space.
        if (error.value.isNotBlank()) Text(error.value, color = danger)
        if (notice.value.isNotBlank()) Text(notice.value, color = spruce)
        // Only error is passed to saveSettings, so a notice already on screen stays after a save.
        AppButton("Save settings", { saveSettings(vm, householdName, weekStartsOn, pointsName, currency, jsonLocation, error) })
    }
}

/**
 * This reads every state at click time, so the patch carries the latest edits, including a week
 * start that was never changed.
 */
private fun saveSettings(
    vm: HouseholdViewModel,
    householdName: MutableState<String>,
    weekStartsOn: MutableIntState,
    pointsName: MutableState<String>,
    currency: MutableState<String>,
    jsonLocation: MutableState<String>,
    error: MutableState<String>,
) {
    // The patch arguments are positional and must stay in this order. A null result becomes an
    // empty string, which hides the error line.
    error.value = vm.saveSettings(
        SettingsPatch(
            householdName.value,
            weekStartsOn.intValue,
            pointsName.value,
            currency.value,
            jsonLocation.value,
        ),
    ).orEmpty()
}
