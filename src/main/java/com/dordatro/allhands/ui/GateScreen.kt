/*
 * Renders the gate for a household file: when the file exists and has at least one visible person
 * it offers a sign-in list, otherwise a form to create a household or load a sample. GateScreen
 * owns the name fields and the guide-dialog flag and passes them to StartCard as plain values plus
 * callbacks, so StartCard holds no state of its own. WhoList keeps its own PIN prompt and error
 * state and signs in through vm.signIn, whose non-null result is shown as an error message. GUIDE
 * feeds both the numbered GuideList and GuideDialog, so editing it changes both.
 */
package com.dordatro.allhands.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import com.dordatro.allhands.data.HouseholdFile
import com.dordatro.allhands.data.HouseholdViewModel
import com.dordatro.allhands.data.Person
import com.dordatro.allhands.data.visiblePeople

/**
 * Each entry becomes one card in GuideList, numbered from 1 by position, and one titled section in
 * GuideDialog, so the order here is the order shown in both.
 */
val GUIDE = listOf(
    GuideBit(
        "Duties and extras",
        "Some jobs are part of living here. Leave the reward off. Others can earn points, money, " +
            "or a named privilege. A chore does not need a reward."
    ),
    GuideBit(
        "Who does it",
        "Assign one person, or several. Each person does their own. Anyone means the first person " +
            "done clears it. Take turns rotates the unpopular jobs."
    ),
    GuideBit(
        "Small house or large",
        "Sign in as yourself and filter to your jobs, or look at everyone. Hide someone who is " +
            "away. Clone a person to put them on the same chores, or clone a chore that is almost the same."
    ),
    GuideBit(
        "One file",
        "The household lives in a JSON file on this device. An admin can place that file on a " +
            "local or cloud drive, name it, and copy the path for everyone else. Each device opens that same file."
    )
)

/**
 * Picks between the wide and stacked layouts and shows GuideDialog when the guide flag is set; it
 * decides nothing about sign-in itself beyond computing fileReady.
 */
@Composable
fun GateScreen(
    vm: HouseholdViewModel,
    file: HouseholdFile?,
    wide: Boolean,
    onOpenShared: () -> Unit,
    onAbout: () -> Unit
) {
    // A null file gives an empty list, and so does a file whose visiblePeople result is empty.
    val people = file?.let { visiblePeople(it) }.orEmpty()
    val location = file?.settings?.jsonLocation.orEmpty()
    // For example, a loaded file whose people are all filtered out by visiblePeople still counts
    // as not ready, so the creation form shows instead of an empty sign-in list.
    val fileReady = file != null && people.isNotEmpty()
    // These values are remembered for this composition only, so typed names survive recomposition
    // but not leaving and re-entering this screen.
    var guide by remember { mutableStateOf(false) }
    var householdName by remember { mutableStateOf("") }
    var adminName by remember { mutableStateOf("") }
    // Local functions let the same handlers be passed as references to both layout branches below.
    fun onHouseholdChange(value: String) { householdName = value }
    fun onAdminChange(value: String) { adminName = value }
    fun onCreate() { vm.setup(householdName, adminName) }
    fun onSample() { vm.useSample() }
    fun onGuide() { guide = true }
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The wide layout gives the intro plus start card and the guide list equal weights, so
        // each takes half the row width minus the 20dp gap.
        if (wide) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Intro()
                    StartCard(fileReady, people, location, householdName, adminName, ::onHouseholdChange, ::onAdminChange,
                        ::onCreate, ::onSample, onOpenShared, ::onGuide, vm)
                }
                GuideList(Modifier.weight(1f))
            }
        } else {
            Intro()
            StartCard(fileReady, people, location, householdName, adminName, ::onHouseholdChange, ::onAdminChange,
                ::onCreate, ::onSample, onOpenShared, ::onGuide, vm)
            GuideList()
        }
        AppButton("About and tip jar", onAbout, kind = ButtonKind.Ghost)
    }
    // The dialog sits outside the scrolling column, so it does not scroll with the content.
    if (guide) GuideDialog(onDismiss = { guide = false })
}

@Composable
private fun Intro() {
    Column {
        Text("Household board", color = spruce, fontWeight = FontWeight.SemiBold)
        Text("All Hands", style = MaterialTheme.typography.headlineLarge, modifier = Modifier.padding(top = 6.dp))
        Text(
            "Everyone has a part. Duties, turns, and optional rewards for two people or a full house.",
            color = muted, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(top = 8.dp)
        )
    }
}

/**
 * Stateless: every value it shows and every change it makes comes through its parameters.
 */
@Composable
private fun StartCard(
    fileReady: Boolean,
    people: List<Person>,
    location: String,
    householdName: String,
    adminName: String,
    onHousehold: (String) -> Unit,
    onAdmin: (String) -> Unit,
    onCreate: () -> Unit,
    onSample: () -> Unit,
    onOpenShared: () -> Unit,
    onGuide: () -> Unit,
    vm: HouseholdViewModel
) {
    Panel(Modifier.padding(vertical = 8.dp)) {
        Column(Modifier.padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (fileReady) {
                // The onDone passed here does nothing, so a successful sign-in from this card has
                // effect only through what vm.signIn itself changes.
                WhoList(people, location, vm) { }
            } else {
                Text("Start the household", style = MaterialTheme.typography.titleLarge)
                Text(
                    "The first person to sign in is the admin. Data stays on this device until you choose a drive.",
                    color = muted, style = MaterialTheme.typography.bodyMedium
                )
                AppField(householdName, onHousehold, "Household name", maxLength = 60)
                AppField(adminName, onAdmin, "Your name", maxLength = 40)
                // Both names must hold a non-space character; a household name with a blank admin
                // name, for example "Oak Street" and "  ", leaves the button disabled.
                AppButton("Create household", onCreate, enabled = householdName.isNotBlank() && adminName.isNotBlank())
                AppButton("Try a sample household", onSample, kind = ButtonKind.Secondary)
            }
            // This block sits outside the if, so the shared-file option shows both with and
            // without a ready file.
            Column(Modifier.padding(top = 4.dp)) {
                Text("Already have a file?", fontWeight = FontWeight.SemiBold)
                Text(
                    "Open the JSON your admin saved. Do not create a second household if the family already has one.",
                    color = muted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp)
                )
                // A blank or absent jsonLocation hides the hint line entirely.
                if (location.isNotBlank()) Text("Look in $location", modifier = Modifier.padding(top = 8.dp))
                AppButton("Open shared file", onOpenShared, Modifier.padding(top = 8.dp), ButtonKind.Secondary)
                // The inner padding comes after clickable, so the extra 8dp above and below is
                // part of the touch target.
                Text("How this stays fair", color = spruce, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 10.dp).clickable { onGuide() }.padding(vertical = 8.dp))
            }
        }
    }
}

/**
 * Lists people as tappable rows; people without a PIN sign in on tap, while people with one open a
 * PIN prompt below the list first.
 */
@Composable
fun WhoList(people: List<Person>, location: String, vm: HouseholdViewModel, onDone: () -> Unit) {
    // The person whose PIN is being asked for; null hides the prompt.
    var pending by remember { mutableStateOf<Person?>(null) }
    var pin by remember { mutableStateOf("") }
    // Holds the last message returned by vm.signIn; an empty string hides it.
    var error by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Who's here?", style = MaterialTheme.typography.titleLarge)
        Text("Sign in as yourself. The board can show just your jobs.", color = muted, style = MaterialTheme.typography.bodyMedium)
        if (location.isNotBlank()) Text("Shared file: $location")
        if (error.isNotBlank()) Text(error, color = danger)
        people.forEach { person ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .border(1.dp, line, RoundedCornerShape(8.dp))
                    .clickable {
                        // Clearing first means an earlier failure does not linger after a new
                        // person is tapped.
                        error = ""
                        // Picking a PIN person resets the typed PIN, so digits entered for someone
                        // else are never reused.
                        if (person.pin.isNotEmpty()) { pending = person; pin = "" } else {
                            // People without a PIN are signed in with an empty PIN; vm.signIn
                            // returns null on success and an error message otherwise.
                            val bad = vm.signIn(person.id, "")
                            if (bad != null) error = bad else onDone()
                        }
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Mark(person.name, person.mark)
                Text(person.name, fontWeight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.weight(1f))
                // Admin wins over PIN, so an admin with a PIN is labelled Admin, not PIN.
                Text(
                    if (person.role == "admin") "Admin" else if (person.pin.isNotEmpty()) "PIN" else "Member",
                    color = muted
                )
            }
        }
        pending?.let { sel ->
            AppField(pin, { pin = it.filter(Char::isDigit).take(4) }, "PIN for ${sel.name}", maxLength = 4)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AppButton("Sign in", {
                    // Sends whatever has been typed, including fewer than four digits, and leaves
                    // judging it to vm.signIn.
                    val bad = vm.signIn(sel.id, pin)
                    if (bad != null) error = bad else onDone()
                })
                // Cancel only hides the prompt; the typed PIN is cleared the next time a PIN
                // person is tapped.
                AppButton("Cancel", { pending = null }, kind = ButtonKind.Secondary)
            }
        }
    }
}

@Composable
private fun GuideList(modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        GUIDE.forEachIndexed { index, bit ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(surface, RoundedCornerShape(12.dp))
                    .border(1.dp, line, RoundedCornerShape(12.dp))
                    .padding(16.dp)
            ) {
                // Numbering comes from the list position, so reordering GUIDE renumbers the cards.
                Text("${index + 1}. ${bit.title}", fontWeight = FontWeight.SemiBold)
                Text(bit.body, color = muted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

@Composable
fun GuideDialog(onDismiss: () -> Unit) {
    // Shows the same GUIDE entries without numbers, followed by a closing note about admins and
    // PINs.
    AppDialog("How All Hands works", onDismiss, "A household chart fails when it is unfair, babyish, or trapped on one phone.") {
        GUIDE.forEach { bit ->
            Text(bit.title, fontWeight = FontWeight.SemiBold)
            Text(bit.body, color = muted, style = MaterialTheme.typography.bodyMedium)
        }
        Text(
            "The first person on a new household is the admin. A PIN only keeps someone from opening another name on a shared tablet. It is not encryption.",
            color = muted, style = MaterialTheme.typography.bodyMedium
        )
        AppButton("Close", onDismiss, kind = ButtonKind.Secondary)
    }
}
