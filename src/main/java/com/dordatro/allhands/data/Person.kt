/*
 * Immutable person record: name, role, pin, mark number, hidden flag, nullable deletedAt and
 * timestamps.
 */
package com.dordatro.allhands.data

data class Person(
    val id: String,
    val name: String,
    val role: String,
    val pin: String,
    val mark: Int,
    val hidden: Boolean,
    val deletedAt: String?,
    val createdAt: String,
    val updatedAt: String,
)
