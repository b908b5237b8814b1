/*
 * Bundles a chore with its people, completions and done person IDs, plus flags and string labels.
 */
package com.dordatro.allhands.data

data class BoardItem(
    val chore: Chore,
    val people: List<Person>,
    val completions: List<Completion>,
    val donePersonIds: List<String>,
    val closed: Boolean,
    val expected: Boolean,
    val section: String,
    val status: String
)
