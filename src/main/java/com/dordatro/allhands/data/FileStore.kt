package com.dordatro.allhands.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream

/** Reads and writes the household file — either the app-private copy or a shared SAF file. */
object FileStore {

    const val HOUSEHOLD = "household.json"

    // ---- App-private copy --------------------------------------------------------------------

    fun readInternal(context: Context): HouseholdFile? {
        val f = File(context.filesDir, HOUSEHOLD)
        // A missing file and an unreadable or unparseable one both return null, so callers cannot
        // tell them apart.
        if (!f.exists()) return null
        return try {
            Codec.parse(f.readText())
        } catch (e: Exception) {
            null
        }
    }

    /** Writes a temp file, then renames it over the target; falls back to a direct write. */
    fun writeInternal(context: Context, json: String) {
        val target = File(context.filesDir, HOUSEHOLD)
        val tmp = File(context.filesDir, "$HOUSEHOLD.tmp")
        tmp.writeText(json)
        // If the rename fails, the target is written in place instead, which is not atomic. The
        // temp file is then removed so it does not linger.
        if (!tmp.renameTo(target)) {
            target.writeText(json)
            tmp.delete()
        }
    }

    fun deleteInternal(context: Context) {
        File(context.filesDir, HOUSEHOLD).delete()
        // Also clears a temp file left by an interrupted write.
        File(context.filesDir, "$HOUSEHOLD.tmp").delete()
    }

    // ---- Shared file (SAF uri) ---------------------------------------------------------------

    @Throws(FileNotFoundException::class)
    fun readUri(context: Context, uri: Uri): HouseholdFile? {
        val text = context.contentResolver.openInputStream(uri)?.use {
            String(it.readBytes(), Charsets.UTF_8)
        } ?: return null
        // A blank shared file means no household yet. Unlike readInternal, parse errors propagate
        // to the caller here.
        if (text.isBlank()) return null
        return Codec.parse(text)
    }

    /** Raw text of any readable file. */
    @Throws(FileNotFoundException::class)
    fun readText(context: Context, uri: Uri): String {
        return context.contentResolver.openInputStream(uri)?.use {
            String(it.readBytes(), Charsets.UTF_8)
        } ?: error("Could not read that file.")
    }

    @Throws(IOException::class)
    fun writeUri(context: Context, uri: Uri, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        // Prefer truncating write so a shorter file doesn't keep trailing bytes.
        val out: OutputStream = try {
            // Some providers reject "wt" by throwing. That case, like a null stream, falls back to
            // the default mode.
            context.contentResolver.openOutputStream(uri, "wt")
        } catch (e: Exception) {
            null
        }
            ?: context.contentResolver.openOutputStream(uri)
            ?: error("Could not open the file for writing.")
        out.use { it.write(bytes) }
    }
}
