/*
 * Records one person completing a chore for a period, storing names beside ids.
 */
package com.dordatro.allhands.data

data class Completion(
    val id: String,
    val choreId: String,
    val choreTitle: String,
    val personId: String,
    val personName: String,
    val periodKey: String,
    val at: String,
)
