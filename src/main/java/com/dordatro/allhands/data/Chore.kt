/*
 * Stores a chore record; timestamps are strings and deletedAt is its only nullable field.
 */
package com.dordatro.allhands.data

/**
 * Equality compares every field, including reward and rotationIndex.
 */
data class Chore(
    val id: String,
    val title: String,
    val detail: String,
    val area: String,
    val cadence: String,
    val weekdays: List<Int>,
    val mode: String,
    val assigneeIds: List<String>,
    val rotationIndex: Int,
    val reward: Reward,
    val paused: Boolean,
    val deletedAt: String?,
    val createdAt: String,
    val updatedAt: String
)
