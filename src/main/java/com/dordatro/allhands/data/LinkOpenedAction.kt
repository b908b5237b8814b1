/*
 * Imports a user-picked household document and makes it the linked one. The file is parsed first,
 * and a null result stops the run before the uri is persisted. Otherwise the parsed file is merged
 * into the loaded one when there is one. The result is written to both stores as one JSON string
 * and published with the current person and filter.
 */
package com.dordatro.allhands.data

import android.net.Uri
import kotlinx.coroutines.flow.update

/**
 * Opens a picked household file, merges it with the local one, bumps the
 * revision past both and links the household to it.
 */
internal class LinkOpenedAction(
    private val viewModel: HouseholdViewModel,
    private val uri: Uri,
) {
    fun run() {
        try {
            val parsed = FileStore.readUri(viewModel.app(), uri)
            // Checked before persistUri, so a file that fails to parse is never linked.
            if (parsed == null) {
                viewModel.tell("That file is not an All Hands household.")
                return
            }
            viewModel.persistUri(uri)
            val displayPath = PathResolver.displayPath(viewModel.app(), uri).clipLocation()
            val name = PathResolver.displayName(viewModel.app(), uri)
            val existing = viewModel._state.value.file
            // With no loaded file the parsed one is used as it is; ensureAdmin runs on either
            // result.
            val merged = ensureAdmin(if (existing != null) mergeFiles(existing, parsed) else parsed)
            val stamped = isoNow()
            val named =
                merged.copy(
                    revision = (maxOf(merged.revision, existing?.revision ?: 0, parsed.revision)) + 1,
                    updatedAt = stamped,
                    settings = merged.settings.copy(jsonLocation = displayPath, updatedAt = stamped),
                )
            val json = Codec.toJson(named)
            FileStore.writeInternal(viewModel.app(), json)
            FileStore.writeUri(viewModel.app(), uri, json)
            viewModel.publish(
                named,
                viewModel._state.value.activePersonId,
                viewModel._state.value.personFilter,
                "Opened the shared file.",
            )
            viewModel._state.update { it.copy(sharedName = name, error = null) }
        } catch (error: Exception) {
            // Failures after persistUri also land here, with the fallback text only when the
            // exception has no message.
            viewModel.tell(error.message ?: "Could not open that file.")
        }
    }
}
