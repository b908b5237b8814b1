package com.dordatro.allhands.data

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HouseholdViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * These prefs hold only device choices: session, filter and linked
     * URI.
     */
    internal val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val mutex = Mutex()
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * Every queued job captures this before launching and skips its work if it changed by the time
     * the mutex is held. Only forget() increments it.
     */
    private var epoch = 0
    /** Set by setup() and useSample(), cleared by forget(), whose queued job keeps a household created since. */
    private var createdSinceForget = false

    init {
        // Loading under the mutex makes any commit or sync queued during startup wait until stored
        // data and the link are in place.
        viewModelScope.launch { mutex.withLock { withContext(Dispatchers.IO) { LoadLockedAction(this@HouseholdViewModel).run() } } }
    }

    // Pull changes from the linked shared file, unless forget() has run since.
    fun pullShared() {
        val captured = epoch
        viewModelScope.launch {
            mutex.withLock {
                if (epoch == captured) withContext(Dispatchers.IO) { PullSharedAction(this@HouseholdViewModel).run() }
            }
        }
    }

    // First-run: create the admin and save the household immediately.

    fun setup(householdName: String, adminName: String) {
        if (householdName.isBlank() || adminName.isBlank()) return
        val created = createHousehold(householdName, adminName)
        val first = created.people.firstOrNull()
        createdSinceForget = true
        // The first person in the new household becomes this device's session.
        commit(created, personId = first?.id, filter = "all", message = "Household created. Link a shared JSON when you are ready.")
    }

    fun useSample() {
        val sample = createSample()
        createdSinceForget = true
        commit(sample, personId = "p-jordan", filter = "all", message = "Sample household ready. Sign in as Jordan.")
    }

    // Sessions are device choices, not stored household data.

    fun signIn(personId: String, pin: String): String? {
        val file = _state.value.file ?: return "Set up the household first."
        // Hidden people cannot sign in, even with a correct PIN.
        val person = livingPeople(file).firstOrNull { it.id == personId && !it.hidden }
            ?: return "That person is not on this board."
        // An empty PIN means no PIN is required.
        if (person.pin.isNotEmpty() && person.pin != pin) return "That PIN does not match."
        // An admin sees every person's chores by default; anyone else sees only their own.
        val filter = if (person.role == "admin") "all" else person.id
        _state.update { it.copy(activePersonId = person.id, personFilter = filter) }
        prefs.edit().putString(KEY_ACTIVE, person.id).putString(KEY_FILTER, filter).apply()
        return null
    }

    fun signOut() {
        _state.update { it.copy(activePersonId = null) }
        prefs.edit().remove(KEY_ACTIVE).apply()
    }

    fun setFilter(filter: String) {
        _state.update { it.copy(personFilter = filter) }
        prefs.edit().putString(KEY_FILTER, filter).apply()
    }

    // Local household operations.

    // Bump the epoch so queued work from before is skipped, return the UI to
    // setup right away, then clear storage in the background.
    fun forget() {
        epoch++
        val captured = epoch
        createdSinceForget = false
        // Reset before the storage work, so the UI leaves the household even while earlier work
        // still holds the mutex.
        _state.value = UiState(loaded = true)
        viewModelScope.launch {
            mutex.withLock {
                if (epoch != captured) return@withLock
                withContext(Dispatchers.IO) { ForgetAction(this@HouseholdViewModel).run() }
                // Reset again once the storage work is done, unless a household was created since:
                // that one is published again, so its session goes back into the cleared prefs.
                val created = _state.value.file?.takeIf { createdSinceForget }
                if (created != null) publish(created, _state.value.activePersonId, _state.value.personFilter, null)
                else _state.value = UiState(loaded = true)
            }
        }
    }

    fun addPerson(input: PersonInput): String? {
        val file = _state.value.file ?: return "Set up the household first."
        return mutate(addPerson(file, input))
    }

    fun updatePerson(id: String, input: PersonInput): String? {
        val file = _state.value.file ?: return "Set up the household first."
        when (val r = updatePerson(file, id, input)) {
            is MutateResult.Err -> return r.error
            is MutateResult.Ok -> {
                // Hiding the person signed in on this device signs them out. Other edits keep the
                // session and filter.
                val activePersonId = if (input.hidden && _state.value.activePersonId == id) null else _state.value.activePersonId
                commit(r.file, activePersonId, _state.value.personFilter)
                return null
            }
        }
    }

    fun clonePerson(id: String) {
        val file = _state.value.file ?: return
        when (val r = clonePerson(file, id)) {
            is MutateResult.Err -> tell(r.error)
            is MutateResult.Ok -> {
                // The clone is found as the first living person whose id was not in the file
                // before cloning.
                val newcomer = livingPeople(r.file).firstOrNull { n -> livingPeople(file).none { it.id == n.id } }
                commit(r.file, message = if (newcomer != null) "${newcomer.name} is on the same chores." else "Person cloned.")
            }
        }
    }

    fun deletePerson(id: String): String? {
        val file = _state.value.file ?: return "Set up the household first."
        return mutate(deletePerson(file, id))
    }

    fun addChore(input: ChoreInput): String? {
        val file = _state.value.file ?: return "Set up the household first."
        return mutate(addChore(file, input))
    }

    fun updateChore(id: String, input: ChoreInput): String? {
        val file = _state.value.file ?: return "Set up the household first."
        return mutate(updateChore(file, id, input))
    }

    fun cloneChore(id: String) {
        val file = _state.value.file ?: return
        when (val r = cloneChore(file, id)) {
            is MutateResult.Err -> tell(r.error)
            is MutateResult.Ok -> commit(r.file, message = "Chore cloned. Rename the copy if you need to.")
        }
    }

    fun deleteChore(id: String) {
        val file = _state.value.file ?: return
        when (val r = deleteChore(file, id)) {
            is MutateResult.Err -> tell(r.error)
            is MutateResult.Ok -> commit(r.file)
        }
    }

    fun addStarter() {
        val file = _state.value.file ?: return
        commit(starterChores(file), message = "Starter chores added.")
    }

    fun complete(choreId: String, personId: String) {
        val file = _state.value.file ?: return
        when (val r = completeChore(file, choreId, personId)) {
            is MutateResult.Err -> tell(r.error)
            is MutateResult.Ok -> commit(r.file)
        }
    }

    fun undo(completionId: String) {
        val file = _state.value.file ?: return
        when (val r = undoCompletion(file, completionId)) {
            is MutateResult.Err -> tell(r.error)
            is MutateResult.Ok -> commit(r.file)
        }
    }

    fun payout(personId: String, pointsText: String, moneyText: String, note: String): String? {
        val file = _state.value.file ?: return "Set up the household first."
        val points = roundPoints(pointsText) ?: return "Enter points or money to record."
        // A blank money field counts as zero cents. Points text is always required.
        val cents = parseMoneyToCents(moneyText.ifBlank { "0" }) ?: return "Enter points or money to record."
        return when (val r = recordPayout(file, personId, points, cents, note)) {
            is MutateResult.Err -> r.error
            is MutateResult.Ok -> { commit(r.file, message = "Payout recorded."); null }
        }
    }

    fun saveSettings(patch: SettingsPatch): String? {
        val file = _state.value.file ?: return "Set up the household first."
        return when (val r = updateSettings(file, patch)) {
            is MutateResult.Err -> r.error
            is MutateResult.Ok -> { commit(r.file, message = "Household settings saved."); null }
        }
    }

    // Sharing, backup, restore.

    // Link a newly created shared file and write the current household to it.
    fun linkCreated(uri: Uri) {
        val captured = epoch
        viewModelScope.launch {
            mutex.withLock {
                if (epoch != captured) return@withLock
                val current = _state.value.file ?: return@withLock
                withContext(Dispatchers.IO) { LinkCreatedAction(this@HouseholdViewModel, uri, current).run() }
            }
        }
    }

    // Link an existing shared file and merge it with the local household.
    fun linkOpened(uri: Uri) {
        val captured = epoch
        viewModelScope.launch {
            mutex.withLock {
                if (epoch != captured) return@withLock
                withContext(Dispatchers.IO) { LinkOpenedAction(this@HouseholdViewModel, uri).run() }
            }
        }
    }

    // Reading a picked file only previews it: validate it and stage it as
    // pending until the user applies the restore.
    fun stageRestore(uri: Uri) {
        // Reading and parsing does not touch stored data, so this runs without the mutex. The raw
        // text is kept and parsed again when applied.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val text = FileStore.readText(app(), uri)
                val source = PathResolver.displayPath(app(), uri).clipLocation()
                if (Codec.parse(text) == null) {
                    tell("That file is not an All Hands household.")
                    return@launch
                }
                _state.update { it.copy(pendingRestore = text, pendingRestorePath = source, backupThenRestore = false) }
            } catch (e: Exception) {
                tell(e.message ?: "Could not read that file.")
            }
        }
    }

    fun cancelRestore() { _state.update { it.copy(pendingRestore = null, pendingRestorePath = null, backupThenRestore = false) } }

    // Arms the backup-then-restore flag, so the next writeBackup saves the
    // backup and then applies the pending restore.
    fun armBackupThenRestore() { _state.update { it.copy(backupThenRestore = true) } }
    fun cancelBackupArm() { _state.update { it.copy(backupThenRestore = false) } }

    fun writeBackup(uri: Uri) {
        val captured = epoch
        viewModelScope.launch {
            mutex.withLock {
                if (epoch != captured) return@withLock
                val file = _state.value.file ?: return@withLock
                val pendingRestore = _state.value.pendingRestore
                // Both are snapshotted before the write. The restore runs only after the backup
                // has been written successfully, and a failed write leaves the flag armed.
                val doRestore = _state.value.backupThenRestore
                withContext(Dispatchers.IO) { WriteBackupAction(this@HouseholdViewModel, uri, file, doRestore, pendingRestore).run() }
            }
        }
    }

    // Plain Apply: replace everything locally.
    fun applyPendingRestore() {
        val text = _state.value.pendingRestore ?: return
        val parsed = Codec.parse(text)
        if (parsed == null) { tell("That file is not an All Hands household."); return }
        _state.update { it.copy(pendingRestore = null, pendingRestorePath = null, backupThenRestore = false) }
        storeRestored(parsed)
        tell("Household restored.")
    }

    fun dismissBackupPath() = _state.update { it.copy(backupPath = null) }
    /**
     * LocalDate prints as ISO year-month-day, so backups sort by date in file listings.
     */
    fun backupFileName(): String = "all-hands-backup-${LocalDate.now()}.json"
    fun sharedFileName(): String {
        // With no household or no location set, the suggestion is built from an empty string.
        val current = _state.value.file?.settings?.jsonLocation ?: ""
        return suggestedJsonName(current)
    }

    // Commit engine; the helpers below are internal so that the Action classes reach them.

    // Apply a parsed restore: replace everything, keep a valid session, persist.
    internal fun storeRestored(parsed: HouseholdFile) {
        val captured = epoch
        val ensured = ensureAdmin(parsed)
        commit(ensured, _state.value.activePersonId, _state.value.personFilter)
        if (epoch != captured) return
    }

    private fun mutate(result: MutateResult): String? = when (result) {
        is MutateResult.Err -> result.error
        is MutateResult.Ok -> { commit(result.file); null }
    }

    // Publish the new state right away, then persist it under the mutex in the
    // background unless forget() has run since.
    private fun commit(
        file: HouseholdFile,
        personId: String? = _state.value.activePersonId,
        filter: String? = _state.value.personFilter,
        message: String? = null,
    ) {
        // Captured before launching, so a forget() called between now and acquiring the mutex
        // makes this write a no-op rather than recreating deleted storage.
        val captured = epoch
        publish(file, personId, filter, message)
        // The persisted copy is whatever is published when this runs, not the file passed in.
        // Rapid edits each queue a write, and every write stores the latest state, so the last one
        // to run leaves the newest data on disk.
        viewModelScope.launch {
            mutex.withLock {
                if (epoch != captured) return@withLock
                withContext(Dispatchers.IO) { CommitAction(this@HouseholdViewModel).run() }
            }
        }
    }

    // Load the stored household, session and link. Runs under the mutex.
    internal fun loadLocked() {
        val file = FileStore.readInternal(app())
        val storedActive = prefs.getString(KEY_ACTIVE, null)
        val storedFilter = prefs.getString(KEY_FILTER, "all") ?: "all"
        val linked = prefs.getString(KEY_URI, null)
        // Resolving the linked file's name fails when its grant was lost.
        var derivedName: String? = null
        var linkError: String? = null
        if (linked != null && linked.isNotBlank()) {
            try { derivedName = PathResolver.displayName(app(), Uri.parse(linked)) }
            catch (e: Exception) { linkError = "Open the shared file again to allow access." }
        }
        // With no household yet, the link details are kept so setup can still show and use the
        // linked file.
        if (file == null) {
            // No household yet: keep the linked-file details for setup.
            _state.value = UiState(loaded = true, sharedUri = linked, sharedName = derivedName, error = linkError)
        } else {
            publish(file, storedActive, storedFilter, null)
            _state.update { it.copy(loaded = true, sharedUri = linked, sharedName = derivedName, error = linkError) }
        }
        // Sync a linked file once when a household exists.
        if (linked != null && linked.isNotBlank() && file != null) syncLocked(announce = false)
    }

    // Merge the local household with the linked shared file. A missing shared
    // document is seeded from local; otherwise the merge is written back when it
    // differs from the shared copy and stored locally when it differs from local.
    internal fun syncLocked(announce: Boolean) {
        val linked = prefs.getString(KEY_URI, null) ?: return
        val uri = Uri.parse(linked)
        val local = _state.value.file ?: return
        val remote = try {
            FileStore.readUri(app(), uri)
        } catch (e: Exception) {
            // Keep local data on any unreadable shared file.
            _state.update { it.copy(error = "Could not read the shared file. Open it again if the drive asked for access.") }
            return
        }
        // A shared document that holds nothing is seeded from local data instead of being merged.
        if (remote == null) {
            try {
                FileStore.writeUri(app(), uri, Codec.toJson(local))
                _state.update { it.copy(error = null) }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Could not write the shared file.") }
            }
            return
        }
        val merged = ensureAdmin(mergeFiles(local, remote))
        // Write back only when the merge changed something the shared copy lacks. Otherwise two
        // devices with equal data would keep bumping the revision.
        val needWrite = !sameHouseholdData(merged, remote)
        val out = if (needWrite) {
            // The new revision is one above every input. Example: local 4, remote 6, merged 5
            // gives 7, so both sides see a revision newer than anything they held.
            merged.copy(
                revision = max(merged.revision, max(local.revision, remote.revision)) + 1,
                updatedAt = isoNow(),
            )
        } else {
            merged
        }
        if (needWrite) {
            try {
                FileStore.writeUri(app(), uri, Codec.toJson(out))
            } catch (e: Exception) {
                _state.update { it.copy(error = "Could not write the shared file.") }
                // A failed shared write returns before the local store, so neither local storage
                // nor state takes the merged data on this pass.
                return
            }
        }
        // A revision-only difference is still stored locally, so local tracks the shared revision
        // even when the data matches.
        if (!sameHouseholdData(out, local) || out.revision != local.revision) {
            FileStore.writeInternal(app(), Codec.toJson(out))
            // The toast fires only for a user-started link and only when the merge changed local
            // data. A write-back of local-only changes stays silent.
            val toast = if (announce && !sameHouseholdData(merged, local)) "Updated from the shared file." else null
            publish(out, _state.value.activePersonId, _state.value.personFilter, toast)
        }
        _state.update { it.copy(sharedUri = linked, error = null) }
    }

    // Publish a household with a valid session and filter. A session that no
    // longer points at a living person is dropped, and a filter that no longer
    // points at a visible person falls back to "all". A null message keeps the
    // current one; a new message gets a fresh id.
    internal fun publish(file: HouseholdFile, personId: String?, filter: String?, message: String?) {
        val living = livingPeople(file)
        // A session for a person who is no longer living is dropped and removed from prefs,
        // signing that device out.
        val session = if (personId != null && living.any { it.id == personId }) personId else null
        // setFilter stores any value, so an unknown or stale filter is corrected here to "all".
        val storedFilter = if (filter == null || (filter != "all" && visiblePeople(file).none { it.id == filter })) "all" else filter
        prefs.edit().putString(KEY_FILTER, storedFilter).apply()
        if (session == null) prefs.edit().remove(KEY_ACTIVE).apply() else prefs.edit().putString(KEY_ACTIVE, session).apply()
        _state.update { it.copy(
            loaded = true,
            file = file,
            activePersonId = session,
            personFilter = storedFilter,
            message = message ?: it.message,
            messageId = if (message != null) it.messageId + 1 else it.messageId,
        ) }
    }

    internal fun persistUri(uri: Uri) {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // The new grant is taken before the old one is released. The release below is skipped when
        // the URI is unchanged, since that would drop the grant just taken.
        try { app().contentResolver.takePersistableUriPermission(uri, flags) } catch (e: SecurityException) { /* provider without support */ }
        // Release the grant for the previous link so it is not orphaned.
        prefs.getString(KEY_URI, null)?.let { previous ->
            if (previous.isNotBlank() && previous != uri.toString()) {
                try { app().contentResolver.releasePersistableUriPermission(Uri.parse(previous), flags) } catch (e: Exception) { /* already gone */ }
            }
        }
        prefs.edit().putString(KEY_URI, uri.toString()).apply()
        _state.update { it.copy(sharedUri = uri.toString()) }
    }

    // Release the linked file's persistable grant.
    internal fun releaseLinked() {
        val linked = prefs.getString(KEY_URI, null) ?: return
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        try { app().contentResolver.releasePersistableUriPermission(Uri.parse(linked), flags) } catch (e: Exception) { /* ignore */ }
    }

    internal fun tell(message: String) = _state.update { it.copy(message = message, messageId = it.messageId + 1) }

    internal fun app(): Application = getApplication()

    companion object {
        // Preference file and keys.
        private const val PREFS = "allhands"
        // These key strings are stored on the device. Renaming them loses existing sessions and
        // links.
        private const val KEY_ACTIVE = "activePersonId"
        private const val KEY_FILTER = "personFilter"
        private const val KEY_URI = "sharedUri"
    }
}
