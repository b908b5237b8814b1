/*
 * Writes a backup of the given file to the chosen uri and, when asked, restores from text held by
 * the caller. The backup write comes first, so a restore only happens once the current data is
 * saved. The restore text is parsed only after that write, so unparseable text still leaves a
 * written backup but no restore.
 */
package com.dordatro.allhands.data

import android.net.Uri
import kotlinx.coroutines.flow.update

/**
 * Saves the household JSON as a backup at a user-chosen location. On success it
 * either restores the household from [restoreText] or records the backup path.
 */
internal class WriteBackupAction(
    private val viewModel: HouseholdViewModel,
    private val uri: Uri,
    private val file: HouseholdFile,
    private val thenRestore: Boolean,
    private val restoreText: String?,
) {
    fun run() {
        try {
            FileStore.writeUri(viewModel.app(), uri, Codec.toJson(file))
            val location = PathResolver.displayPath(viewModel.app(), uri).clipLocation()
            // Both conditions are needed; thenRestore with a null restoreText takes the else
            // branch and only records the path.
            if (thenRestore && restoreText != null) {
                val restored = Codec.parse(restoreText)
                if (restored == null) {
                    viewModel.tell("That file is not an All Hands household.")
                    return
                }
                // Pending restore fields and backupPath are cleared before storeRestored runs.
                viewModel._state.update {
                    it.copy(
                        pendingRestore = null,
                        pendingRestorePath = null,
                        backupThenRestore = false,
                        backupPath = null,
                    )
                }
                viewModel.storeRestored(restored)
                viewModel.tell("Backup saved to $location. Household restored.")
                // Returns early so the plain "Backup saved." message does not follow the restore
                // message.
                return
            } else {
                viewModel._state.update { it.copy(backupThenRestore = false, backupPath = location) }
            }
            viewModel.tell("Backup saved.")
        } catch (error: Exception) {
            // Any exception from the write or the later steps is reported here through tell.
            viewModel.tell(error.message ?: "Could not save the backup.")
        }
    }
}
