/*
 * Shared constants for the app: its name, area and weekday lists, two numeric constants, and a
 * factory for a default Reward.
 */
package com.dordatro.allhands.data

/** User-facing app name. */
const val APP_NAME = "All Hands"

const val JSON_LOCATION_MAX = 400
val AREAS = listOf("Kitchen", "Rooms", "Bathroom", "Laundry", "Yard", "Pets", "School", "Other")
val WEEKDAYS = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
val WEEKDAY_SHORT = listOf("", "", "", "", "", "", "")
val MARK_COUNT = 6

fun emptyReward(): Reward = Reward()
