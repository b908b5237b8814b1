package com.dordatro.allhands.ui

import androidx.compose.ui.graphics.Color

/**
 * The set of colours used by the UI.
 */
internal data class Palette(
    val bg: Color,
    val surface: Color,
    val ink: Color,
    val muted: Color,
    val line: Color,
    val lineStrong: Color,
    val spruce: Color,
    val spruceSoft: Color,
    val danger: Color,
    val dangerSoft: Color,
)
