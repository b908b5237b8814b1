package com.dordatro.allhands.data

import androidx.activity.result.contract.ActivityResultContracts

/** Create-document picker for a JSON file: takes the suggested file name, returns the new document's Uri or null. */
class CreateJsonDocument : ActivityResultContracts.CreateDocument("application/json")
