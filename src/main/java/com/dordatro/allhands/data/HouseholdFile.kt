/*
 * Holds the whole household document that FileStore reads via Codec.parse: settings, people,
 * chores, completions, ledger and tombstones.
 */
package com.dordatro.allhands.data

/**
 * Every field has a default, so HouseholdFile() is an empty household at revision 1.
 */
data class HouseholdFile(
    val app: String = "All Hands",
    val version: Int = 1,
    val revision: Int = 1,
    val updatedAt: String = "",
    val settings: Settings = Settings(),
    val people: List<Person> = emptyList(),
    val chores: List<Chore> = emptyList(),
    val completions: List<Completion> = emptyList(),
    val ledger: List<LedgerEntry> = emptyList(),
    val tombstones: Tombstones = Tombstones(),
)
