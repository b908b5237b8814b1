package com.dordatro.allhands.data

/** Releases the linked file, clears the preferences and deletes the internal copy. */
internal class ForgetAction(private val viewModel: HouseholdViewModel) {
    fun run() {
        viewModel.releaseLinked()
        // clear() drops every key in these preferences; apply() saves asynchronously.
        viewModel.prefs.edit().clear().apply()
        FileStore.deleteInternal(viewModel.app())
    }
}
