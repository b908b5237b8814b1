/*
 * Wraps the platform open-document contract so callers launch it with Unit and get only
 * application/json offered; building the intent and reading the result both go through the one
 * held OpenDocument instance.
 */
package com.dordatro.allhands.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

/** Open-document picker for a JSON file: returns the picked document's Uri or null. */
class OpenJsonDocument : ActivityResultContract<Unit, Uri?>() {
    private val open = ActivityResultContracts.OpenDocument()

    override fun createIntent(context: Context, input: Unit): Intent =
        open.createIntent(context, arrayOf("application/json"))

    override fun parseResult(resultCode: Int, intent: Intent?): Uri? = open.parseResult(resultCode, intent)
}
