package com.dordatro.allhands.data

/** Syncs with the shared file. */
internal class PullSharedAction(private val viewModel: HouseholdViewModel) {
    fun run() {
        // Passes true where CommitAction passes false to syncLocked.
        viewModel.syncLocked(true)
    }
}
