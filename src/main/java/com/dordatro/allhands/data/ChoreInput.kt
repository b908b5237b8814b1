/*
 * Carries Chore's editable fields, leaving out id, rotationIndex, deletedAt and both timestamps.
 */
package com.dordatro.allhands.data

data class ChoreInput(
    val title: String,
    val detail: String,
    val area: String,
    val cadence: String,
    val weekdays: List<Int>,
    val mode: String,
    val assigneeIds: List<String>,
    val reward: Reward,
    val paused: Boolean
)
