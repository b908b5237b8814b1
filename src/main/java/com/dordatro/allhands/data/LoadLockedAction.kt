/*
 * Delegates straight to the view model's loadLocked, adding nothing.
 */
package com.dordatro.allhands.data

/** Loads the household. */
internal class LoadLockedAction(private val viewModel: HouseholdViewModel) {
    fun run() {
        viewModel.loadLocked()
    }
}
