/*
 * Each run works on the view model's current state, reusing its activePersonId and personFilter so
 * publishing keeps the user's selection. The uri is persisted before anything is written. Any
 * exception from path lookup or either write ends in a message from tell instead of propagating.
 */
package com.dordatro.allhands.data

import android.net.Uri
import kotlinx.coroutines.flow.update

/**
 * Links the household to a newly created document: bumps the revision, records
 * the path, writes both copies and publishes the result.
 */
internal class LinkCreatedAction(
    private val viewModel: HouseholdViewModel,
    private val uri: Uri,
    private val file: HouseholdFile,
) {
    fun run() {
        try {
            viewModel.persistUri(uri)
            val displayPath = PathResolver.displayPath(viewModel.app(), uri).clipLocation()
            val name = PathResolver.displayName(viewModel.app(), uri)
            val stamped = isoNow()
            // Example: a file at revision 4 is saved as revision 5, and updatedAt and
            // settings.updatedAt share one stamp.
            val named =
                file.copy(
                    revision = file.revision + 1,
                    updatedAt = stamped,
                    settings = file.settings.copy(jsonLocation = displayPath, updatedAt = stamped),
                )
            // Encoded once so the internal copy and the linked document hold identical text.
            val json = Codec.toJson(named)
            FileStore.writeInternal(viewModel.app(), json)
            FileStore.writeUri(viewModel.app(), uri, json)
            viewModel.publish(
                named,
                viewModel._state.value.activePersonId,
                viewModel._state.value.personFilter,
                "JSON saved. Copy the path and send it to the household.",
            )
            // Applied after publish, so this update builds on whatever state publish left.
            viewModel._state.update { it.copy(sharedName = name, error = null) }
        } catch (error: Exception) {
            // The fallback text is used only when the exception carries no message.
            viewModel.tell(error.message ?: "Could not store the JSON there.")
        }
    }
}
