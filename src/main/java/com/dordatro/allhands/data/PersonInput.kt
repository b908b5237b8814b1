/*
 * Input values for a person; pinAction and pin arrive as plain strings.
 */
package com.dordatro.allhands.data

data class PersonInput(
    val name: String,
    val role: String,
    val mark: Int,
    val hidden: Boolean,
    val pinAction: String,
    val pin: String,
)
