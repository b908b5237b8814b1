/*
 * Hosts the app's top screen. AllHandsRoot collects HouseholdViewModel state, shows its messages
 * as snackbars, pulls shared data on each resume and registers the document pickers whose results
 * go back into the view model. Until a file is linked and a person is active, it shows the gate,
 * or About in the gate's place; after that it shows Board. Board keeps its own navigation state
 * and picks a side rail or a bottom bar from the screen's aspect ratio. Restore and backup dialogs
 * draw over either view whenever the state holds a pending restore or a saved backup path.
 */
package com.dordatro.allhands.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Assignment
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.Help
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Today
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dordatro.allhands.data.CreateJsonDocument
import com.dordatro.allhands.data.HouseholdViewModel
import com.dordatro.allhands.data.OpenJsonDocument
import com.dordatro.allhands.data.UiState
import com.dordatro.allhands.data.visiblePeople
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.ZonedDateTime

@Composable
fun AllHandsRoot(vm: HouseholdViewModel = viewModel()) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new UiState recomposes this tree.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Read once from the context when first composed; after that only onDark changes it, and it
    // lives only as long as this composition.
    var dark by remember { mutableStateOf(context.isDarkTheme()) }
    // The gate's "About and tip jar" shows the About page in the gate's place until its Back.
    var gateAbout by remember { mutableStateOf(false) }

    // Keyed on messageId, not on the text, so the same message posted again under a new id shows
    // again. A null or blank message shows nothing, and a new id cancels the effect, which drops
    // any snackbar still showing.
    LaunchedEffect(state.messageId) {
        val text = state.message
        if (!text.isNullOrBlank()) {
            snackbar.showSnackbar(text)
        }
    }

    // Pull shared data every time the app comes into view.
    val lifecycleOwner = LocalLifecycleOwner.current
    // ON_RESUME also fires on the first resume, so this pulls once at start as well. Removing the
    // observer on dispose stops calls into vm after this composition leaves, and keying on the
    // owner re-registers it if the owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                vm.pullShared()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Contracts are remembered so each launcher keeps one contract across recompositions. Two
    // separate CreateJsonDocument instances let locate and backup each have their own result
    // callback.
    val createContract = remember { CreateJsonDocument() }
    val openContract = remember { OpenJsonDocument() }
    val backupContract = remember { CreateJsonDocument() }

    // A null uri means the picker was dismissed, so nothing is linked.
    val locate = rememberLauncherForActivityResult(createContract) { uri ->
        if (uri != null) vm.linkCreated(uri)
    }
    val open = rememberLauncherForActivityResult(openContract) { uri ->
        if (uri != null) vm.linkOpened(uri)
    }
    // Dismissing the backup picker calls cancelBackupArm, which undoes the arming that
    // RestoreDialog does before it opens this picker.
    val backup = rememberLauncherForActivityResult(backupContract) { uri ->
        if (uri != null) vm.writeBackup(uri) else vm.cancelBackupArm()
    }
    val restoreContract = remember { OpenJsonDocument() }
    val restore = rememberLauncherForActivityResult(restoreContract) { uri ->
        if (uri != null) vm.stageRestore(uri)
    }

    // Shows text straight away without going through the view model's messageId, for errors raised
    // by the About screens.
    fun fail(text: String) {
        scope.launch { snackbar.showSnackbar(text) }
    }

    AllHandsTheme(dark) {
        Scaffold(
            snackbarHost = { SnackbarHost(snackbar) },
            containerColor = bg,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { padding ->
            BoxWithConstraints(Modifier.fillMaxSize().padding(padding)) {
                // A square area counts as narrow. The flag chooses rail or bottom bar here and is
                // also passed to the gate.
                val wide = maxWidth > maxHeight
                // The create picker opens with the file name the view model suggests.
                val onLocate = { locate.launch(vm.sharedFileName()) }
                val onOpen = { open.launch(Unit) }
                // The gate stays up if either the file or the active person is missing; Board
                // needs both.
                if (state.file == null || state.activePersonId == null) {
                    if (gateAbout) {
                        // Wrapped in its own scrolling column because the gate area has none. Back
                        // clears gateAbout, which brings the gate back.
                        Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp)) { AboutScreen({ gateAbout = false }) { fail(it) } }
                    } else {
                        GateScreen(vm, state.file, wide, onOpen) { gateAbout = true }
                    }
                } else {
                    Board(
                        vm, state, wide, onLocate, onOpen,
                        onBackup = { backup.launch(vm.backupFileName()) },
                        onRestore = { restore.launch(Unit) },
                        onFail = { fail(it) },
                        dark = dark,
                        onDark = { dark = it },
                    )
                }
            }
        }
        // Placed after the Scaffold inside the theme, so the dialogs draw over the gate or the
        // board alike.
        if (state.pendingRestore != null) {
            // Reuses the same backup launcher as Settings, so the picker result goes to
            // writeBackup or cancelBackupArm.
            RestoreDialog(state, vm) {
                backup.launch(vm.backupFileName())
            }
        }
        if (state.backupPath != null) {
            BackupDialog(state, vm, context)
        }
    }
}

@Composable
private fun Board(
    vm: HouseholdViewModel,
    state: UiState,
    wide: Boolean,
    onLocate: () -> Unit,
    onOpen: () -> Unit,
    onBackup: () -> Unit,
    onRestore: () -> Unit,
    onFail: (String) -> Unit,
    dark: Boolean,
    onDark: (Boolean) -> Unit,
) {
    // Throws IllegalStateException on null; AllHandsRoot calls Board only when both values are
    // set.
    val file = checkNotNull(state.file)
    val activeId = checkNotNull(state.activePersonId)
    // Null if the active id matches no person. Then the user is not an admin and the header button
    // shows "Switch".
    val me = file.people.firstOrNull { it.id == activeId }
    // Only the exact role string "admin" grants the admin pages.
    val isAdmin = me?.role == "admin"
    // These flags are remembered inside Board, so they reset, with page back to Today, whenever
    // Board leaves and re-enters composition.
    var page by remember { mutableStateOf(Page.Today) }
    var guide by remember { mutableStateOf(false) }
    var switching by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    var now by remember { mutableStateOf(ZonedDateTime.now()) }

    // Refreshes the clock used by Today and People once a minute. The loop ends when Board leaves
    // composition, because the effect's coroutine is cancelled.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000)
            now = ZonedDateTime.now()
        }
    }
    // Runs on the first composition and whenever admin status changes. It moves a user who lost
    // admin rights off Chores or People to Today.
    LaunchedEffect(isAdmin) { if (!isAdmin && (page == Page.Chores || page == Page.People)) page = Page.Today }

    // Built again on each composition. A non-admin gets only Today and Rewards. About and File are
    // reached from header icons, so no nav item is selected while either one is shown.
    val items = buildList {
        add(NavItem(Page.Today, "Today", Icons.Outlined.Today))
        if (isAdmin) {
            add(NavItem(Page.Chores, "Chores", Icons.AutoMirrored.Outlined.Assignment))
            add(NavItem(Page.People, "People", Icons.Outlined.People))
        }
        add(NavItem(Page.Rewards, "Rewards", Icons.Outlined.CardGiftcard))
    }

    Row(
        Modifier.fillMaxSize(),
        verticalAlignment = Alignment.Top,
    ) {
        if (wide) {
            NavigationRail(containerColor = bg) {
                for (item in items) {
                    NavigationRailItem(selected = page == item.page, onClick = { page = item.page },
                        icon = { Icon(item.icon, item.label) }, label = { Text(item.label) },
                        colors = NavigationRailItemDefaults.colors(selectedIconColor = spruce, selectedTextColor = spruce, indicatorColor = spruceSoft))
                }
            }
        }
        // weight(1f) gives this column all the width the rail leaves.
        Column(Modifier.weight(1f).fillMaxSize(), verticalArrangement = Arrangement.Top) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("All Hands", style = MaterialTheme.typography.headlineMedium)
                    Text(file.settings.householdName, color = muted, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                IconButton(onClick = { vm.pullShared() }) { Icon(Icons.Outlined.Refresh, "Refresh") }
                IconButton(onClick = { guide = true }) { Icon(Icons.Outlined.Info, "Guide") }
                IconButton(onClick = { page = Page.About }) { Icon(Icons.Outlined.Help, "About") }
                IconButton(onClick = { page = Page.File }) {
                    Icon(Icons.Outlined.Settings, "Settings", tint = if (page == Page.File) spruce else ink)
                }
                // Caps the person mark at 160dp so a long name cannot crowd out the icons.
                Row(Modifier.padding(end = 8.dp).widthIn(max = 160.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { switching = true }) {
                        if (me != null) Mark(me.name, me.mark) else Text("Switch")
                    }
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Content is centred, capped at 760dp on wide screens and scrolls by itself.
            Column(
                Modifier.align(Alignment.TopCenter).widthIn(max = 760.dp).fillMaxWidth()
                    .verticalScroll(rememberScrollState()).padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 28.dp),
            ) {
                when (page) {
                    Page.Today -> TodayScreen(vm, file, activeId, state.personFilter, now) { adding = true }
                    // The isAdmin guards show nothing for an admin-only page until the effect
                    // above moves the page to Today.
                    Page.Chores -> if (isAdmin) LibraryScreen(vm, file)
                    Page.People -> if (isAdmin) PeopleScreen(vm, file, now)
                    Page.Rewards -> RewardsScreen(vm, file, activeId)
                    Page.File -> SettingsScreen(vm, file, state, onLocate, onOpen, onBackup, onRestore, { page = Page.About }, dark, onDark)
                    // Back from About always goes to Today, not to the page it was opened from.
                    Page.About -> AboutScreen({ page = Page.Today }) { onFail(it) }
                }
            }
            }
            // The bar is laid out below the content, so it is never painted
            // over anything.
            if (!wide) {
                NavigationBar(containerColor = surface) {
                    for (item in items) {
                        NavigationBarItem(selected = page == item.page, onClick = { page = item.page },
                            icon = { Icon(item.icon, item.label) }, label = { Text(item.label) },
                            colors = NavigationBarItemDefaults.colors(selectedIconColor = spruce, selectedTextColor = spruce, indicatorColor = spruceSoft))
                    }
                }
            }
        }
    }

    if (guide) {
        GuideDialog { guide = false }
    }
    if (switching) {
        // Choosing a person in WhoList closes the dialog. "Leave the board" calls signOut but does
        // not clear switching itself.
        AppDialog("Switch person", { switching = false }, "Sign in as someone else on this device.") {
            WhoList(visiblePeople(file), "", vm) { switching = false }
            AppButton("Leave the board", { vm.signOut() }, Modifier, ButtonKind.Ghost)
        }
    }
    if (adding) {
        // TodayScreen's callback opens this. Dismissing clears adding, and the last callback hands
        // its result to vm.addChore.
        ChoreDialog(file, null, { adding = false }, { vm.addChore(it) })
    }
}

@Composable
private fun RestoreDialog(state: UiState, vm: HouseholdViewModel, onBackup: () -> Unit) {
    // Draws nothing once the pending restore is gone.
    val pending = state.pendingRestore ?: return
    // Keyed on pending, so each new restore starts with the backup option set to Yes again.
    var backupFirst by remember(pending) { mutableStateOf(true) }

    // Dismissing the dialog has the same effect as Cancel.
    AppDialog("Restore household", { vm.cancelRestore() }, "This replaces the people, chores, and rewards now on this device.") {
        val restorePath = state.pendingRestorePath
        if (!restorePath.isNullOrBlank()) {
            Text(restorePath, style = MaterialTheme.typography.bodyMedium)
        }
        ChoiceChip("Download a backup first · ${if (backupFirst) "Yes" else "No"}", backupFirst, { backupFirst = !backupFirst }, Modifier.fillMaxWidth())

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // With backupFirst, the view model is armed and the backup picker opens. What happens
            // next depends on the picker result, handled by writeBackup or cancelBackupArm.
            // Without it, the restore is applied at once.
            AppButton("Restore", {
                if (backupFirst) {
                    vm.armBackupThenRestore()
                    onBackup()
                } else {
                    vm.applyPendingRestore()
                }
            })
            AppButton("Cancel", { vm.cancelRestore() }, Modifier, ButtonKind.Secondary)
        }
    }
}

@Composable
private fun BackupDialog(state: UiState, vm: HouseholdViewModel, context: Context) {
    // Shown only while the view model holds a backup path.
    val path = state.backupPath ?: return
    // Dismissing the dialog and Done both clear the path through dismissBackupPath.
    AppDialog("Backup saved", { vm.dismissBackupPath() },
        "Rename happened in the picker. Copy this path if you want to tell someone where the copy is.") {
        Text(path)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Copy and Share leave the dialog open so the user can do both before Done.
            AppButton("Copy path", { copyText(context, "All Hands backup", path) }, Modifier, ButtonKind.Secondary)
            AppButton("Share", { shareText(context, "Share backup location", path) }, Modifier, ButtonKind.Secondary)
            AppButton("Done", { vm.dismissBackupPath() })
        }
    }
}
