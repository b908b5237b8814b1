/*
 * Turns a file or content Uri into a readable file name and location string for display.
 * displayName asks the content resolver for OpenableColumns.DISPLAY_NAME through queryColumn and
 * falls back to parsing the Uri's last path segment. displayPath builds on that name: file Uris
 * return their own path, external-storage documents map to /storage paths, downloads become
 * Downloads/name, and other providers are shown as label/path or label/name. providerLabel
 * supplies that label from a fixed authority table first, then from the package manager. Query and
 * lookup failures are caught and turn into null or blank values, so the fallbacks take over
 * instead of an exception reaching the caller.
 */
package com.dordatro.allhands.data

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns

object PathResolver {

    /**
     * Authorities listed here skip the package manager lookup; any other authority falls through
     * to it.
     */
    private val knownProviders = mapOf(
        "com.android.externalstorage.documents" to "Phone storage",
        "com.android.providers.downloads.documents" to "Downloads",
        "com.android.providers.media.documents" to "Media",
        "com.google.android.apps.docs.storage" to "Google Drive",
        "com.google.android.apps.docs.storage.legacy" to "Google Drive",
        "com.microsoft.skydrive" to "OneDrive",
        "com.microsoft.skydrive.content.StorageAccessProvider" to "OneDrive",
        "com.dropbox.android.FileCache" to "Dropbox",
        "com.dropbox.product.android.dbapp.document_provider.documents" to "Dropbox",
        "com.box.android.documents" to "Box",
        "com.box.android.boxapp" to "Box"
    )

    /** Raw OpenableColumns.DISPLAY_NAME (no trailing-space strip). */
    fun displayName(context: Context, uri: Uri): String {
        // A missing or blank display name falls through to parsing the Uri itself.
        queryColumn(context, uri, OpenableColumns.DISPLAY_NAME)?.takeIf { it.isNotBlank() }?.let { return it }
        val last = uri.lastPathSegment ?: ""
        // Example: the last segment "primary:docs/x.json" gives "x.json", taking the text after
        // the final slash and then after the final colon.
        val name = last.substringAfterLast('/').substringAfterLast(':')
        return name.ifBlank { "all-hands.json" }
    }

    /**
     * Human-readable location path for the given uri.
     */
    fun displayPath(context: Context, uri: Uri): String {
        // A file Uri already carries a filesystem path, so no provider query is made.
        if (uri.scheme == "file") return uri.path ?: uri.toString()

        val name = displayName(context, uri)

        if (DocumentsContract.isDocumentUri(context, uri)) {
            // getDocumentId can throw on a malformed id; the resulting null skips every id-based
            // branch below.
            val docId = try {
                DocumentsContract.getDocumentId(uri)
            } catch (_: Exception) {
                null
            }
            val authority = uri.authority ?: ""

            // Phone storage -> absolute path like /storage/emulated/0/docs/x.json
            if (docId != null && authority == "com.android.externalstorage.documents") {
                // limit = 2 keeps later colons inside the relative part. Example:
                // "primary:docs/x.json" gives /storage/emulated/0/docs/x.json, and "SD:x.json"
                // gives /storage/SD/x.json.
                val parts = docId.split(":", limit = 2)
                val volume = parts.getOrElse(0) { "" }
                val relative = parts.getOrElse(1) { "" }
                val root = if (volume.equals("primary", true)) "/storage/emulated/0" else "/storage/$volume"
                return if (relative.isEmpty()) root else "$root/$relative"
            }

            if (docId != null && authority == "com.android.providers.downloads.documents") {
                // The download document id is not split; only the display name is appended.
                return if (name.isNotBlank()) "Downloads/$name" else "Downloads"
            }

            // Document ids of the form "<volume>:<relativePath>"
            if (docId != null && docId.contains(":")) {
                // Only an id whose text after the first colon contains a slash is shown as a path.
                // Example: "root:a/b.json" under the Drive authority gives "Google
                // Drive/a/b.json".
                val after = docId.substringAfter(":")
                if (after.contains("/")) {
                    val label = providerLabel(context, authority)
                    return if (label.isNotBlank()) "$label/$after" else after
                }
            }

            // Used when no id branch returned; it needs both a label and a name, otherwise it
            // falls through to the shared fallback.
            val label = providerLabel(context, authority)
            if (label.isNotBlank() && name.isNotBlank()) return "$label/$name"
        }

        // Joins whichever of label and name are non-blank with a slash; the raw Uri string is
        // returned only if both are blank.
        val label = uri.authority?.let { providerLabel(context, it) } ?: ""
        val parts = listOf(label, name).filter { it.isNotBlank() }.joinToString("/")
        return parts.ifBlank { uri.toString() }
    }

    private fun providerLabel(context: Context, authority: String): String {
        knownProviders[authority]?.let { return it }
        return try {
            // An unlisted authority uses the provider app's label. A missing provider or any
            // lookup exception yields a blank label, which callers treat as no label.
            val info = context.packageManager.resolveContentProvider(authority, 0)
            info?.loadLabel(context.packageManager)?.toString()?.trim().orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    private fun queryColumn(context: Context, uri: Uri, column: String): String? = try {
        // Requests a single column, and use closes the cursor. An empty cursor, a missing column
        // or a thrown exception all give null.
        context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) return null
            val idx = cursor.getColumnIndex(column)
            if (idx < 0) null else cursor.getString(idx)
        }
    } catch (_: Exception) {
        null
    }
}
