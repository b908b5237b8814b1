package com.dordatro.allhands.data

/** Writes the current file to internal storage, then syncs it. */
internal class CommitAction(private val viewModel: HouseholdViewModel) {
    fun run() {
        // With no file loaded, returns before writing or syncing anything.
        val current = viewModel._state.value.file ?: return
        FileStore.writeInternal(viewModel.app(), Codec.toJson(current))
        viewModel.syncLocked(false)
    }
}
