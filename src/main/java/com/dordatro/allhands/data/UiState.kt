package com.dordatro.allhands.data

/**
 * Every field defaults, so UiState() starts with ready false, no file, filter "all" and messageId
 * zero.
 */
data class UiState(
    val ready: Boolean = false,
    val file: HouseholdFile? = null,
    val activePersonId: String? = null,
    val personFilter: String = "all",
    val linkedUri: String? = null,
    val linkedFileName: String? = null,
    val linkError: String? = null,
    val message: String? = null,
    val messageId: Long = 0,
    val pendingRestore: String? = null,
    val pendingRestorePath: String? = null,
    val backupThenRestore: Boolean = false,
    val lastBackupPath: String? = null,
)
