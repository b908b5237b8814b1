package com.dordatro.allhands.data

/** One row of the point ledger. */
data class LedgerEntry(
    val id: String,
    val personId: String,
    val personName: String,
    val choreId: String?,
    val completionId: String?,
    val points: Int,
    val moneyCents: Int,
    val note: String,
    val at: String,
)
