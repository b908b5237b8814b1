/*
 * Holds two string lists, for completions and ledger, both empty by default.
 */
package com.dordatro.allhands.data

data class Tombstones(
    val completions: List<String> = emptyList(),
    val ledger: List<String> = emptyList(),
)
