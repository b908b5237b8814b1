package com.dordatro.allhands.data

/**
 * Every field defaults, so UiState() starts with loaded false, no file, filter "all" and messageId
 * zero.
 */
data class UiState(
    val loaded: Boolean = false,
    val file: HouseholdFile? = null,
    val activePersonId: String? = null,
    val personFilter: String = "all",
    val sharedUri: String? = null,
    val sharedName: String? = null,
    val error: String? = null,
    val message: String? = null,
    val messageId: Long = 0,
    val pendingRestore: String? = null,
    val pendingRestorePath: String? = null,
    val backupThenRestore: Boolean = false,
    val backupPath: String? = null,
)
