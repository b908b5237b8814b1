package com.dordatro.allhands.data

// ---- Completions ------------------------------------------------------

data class Completion(
    val id: String,
    val choreId: String,
    val choreTitle: String,
    val personId: String,
    val personName: String,
    val periodKey: String,
    val at: String,
)
