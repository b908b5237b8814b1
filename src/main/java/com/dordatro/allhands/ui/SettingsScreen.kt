/*
 * Draws the File page, handing every file action (save, open, backup, restore, About) to a
 * callback from the caller, and handling only the settings form, the theme switch and the forget
 * confirmation here. The form's values are local states seeded from the saved settings and passed,
 * together with the error and notice states, to SettingsPanelContent, which reads and writes them.
 * The theme switch passes its new value first to context.setDarkTheme and then to onDark.
 * Forgetting takes two taps: the first only flips a local flag that swaps in the confirmation row.
 */
package com.dordatro.allhands.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dordatro.allhands.data.HouseholdFile
import com.dordatro.allhands.data.HouseholdViewModel
import com.dordatro.allhands.data.UiState

// The File page: household settings, the shared JSON, backup and restore, theme and this device.
@Composable
fun SettingsScreen(
    vm: HouseholdViewModel,
    file: HouseholdFile,
    state: UiState,
    onLocate: () -> Unit,
    onOpen: () -> Unit,
    onBackup: () -> Unit,
    onRestore: () -> Unit,
    onAbout: () -> Unit,
    dark: Boolean,
    onDark: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val settings = file.settings
    // Seeded again whenever the saved settings change, so a path filled in by a new shared JSON shows.
    val householdName = remember(settings) { mutableStateOf(settings.householdName) }
    val weekStartsOn = remember(settings) { mutableIntStateOf(settings.weekStartsOn) }
    val pointsName = remember(settings) { mutableStateOf(settings.pointsName) }
    val currency = remember(settings) { mutableStateOf(settings.currency) }
    val jsonLocation = remember(settings) { mutableStateOf(settings.jsonLocation) }
    // Not keyed on the settings, so a change to the saved settings leaves a shown error in place
    // until something writes this state again.
    val error = remember { mutableStateOf("") }
    // Keyed on state.sharedName: when it changes the notice starts over as "Shared file:
    // maple.json" for a shared name of maple.json, or as empty when there is none.
    val notice = remember(state.sharedName) { mutableStateOf(state.sharedName?.let { "Shared file: $it" }.orEmpty()) }
    var forgetting by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("File", style = MaterialTheme.typography.headlineMedium)
        // The states go in as MutableState objects rather than values, so SettingsPanelContent can
        // both read and replace them.
        Panel { SettingsPanelContent(vm, householdName, weekStartsOn, pointsName, currency, jsonLocation, error, notice) }
        Text("Shared JSON", fontWeight = FontWeight.SemiBold, color = muted)
        Panel {
            Column(Modifier.padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Save the household as a JSON on a local or cloud drive, or open the one your admin saved.", color = muted)
                // A null state.error shows nothing; otherwise the message sits above the two
                // shared-file buttons.
                state.error?.let { Text(it, color = danger) }
                AppButton("Save JSON to a drive", onLocate)
                AppButton("Open shared file", onOpen, kind = ButtonKind.Secondary)
            }
        }
        Text("Backup", fontWeight = FontWeight.SemiBold, color = muted)
        Panel {
            Column(Modifier.padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                AppButton("Download a backup", onBackup, kind = ButtonKind.Secondary)
                AppButton("Restore from a backup", onRestore, kind = ButtonKind.Secondary)
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Dark theme", fontWeight = FontWeight.SemiBold)
            // The switch shows the dark value from the caller, so it moves only once the caller
            // passes the new value back down.
            Switch(dark, { context.setDarkTheme(it); onDark(it) },
                colors = SwitchDefaults.colors(checkedThumbColor = surface, checkedTrackColor = spruce))
        }
        AppButton("About and tip jar", onAbout, kind = ButtonKind.Ghost)
        if (forgetting) {
            Text("Forget this device? The household, sign-in and file link are cleared here. The shared JSON stays.", color = muted)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only this second tap reaches vm.forget(); "Keep it" just hides the confirmation
                // again.
                AppButton("Forget this device", { vm.forget() }, kind = ButtonKind.Danger)
                AppButton("Keep it", { forgetting = false }, kind = ButtonKind.Secondary)
            }
        } else {
            AppButton("Forget this device", { forgetting = true }, kind = ButtonKind.Danger)
        }
    }
}
