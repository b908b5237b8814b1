/*
 * Carries every Settings field except updatedAt, with no defaults, so each value must be given.
 */
package com.dordatro.allhands.data

data class SettingsPatch(
    val householdName: String,
    val weekStartsOn: Int,
    val pointsName: String,
    val currency: String,
    val jsonLocation: String,
)
