/*
 * Holds household-wide settings; every field has a default, so Settings() alone builds a complete
 * value.
 */
package com.dordatro.allhands.data

data class Settings(
    val householdName: String = "Our household",
    val weekStartsOn: Int = 0,
    val pointsName: String = "points",
    val currency: String = "$",
    val jsonLocation: String = "",
    val updatedAt: String = "",
)
