/*
 * Reward value whose defaults give kind "none" and zero points and money cents.
 */
package com.dordatro.allhands.data

data class Reward(
    val kind: String = "none",
    val points: Int = 0,
    val moneyCents: Int = 0,
    val label: String = "",
)
