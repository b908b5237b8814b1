/*
 * Supplies the app's light and dark colors and its text styles to Compose UI. AllHandsTheme picks
 * the Light or Dark palette from its flag and provides it through LocalPalette. It then wraps the
 * content in MaterialTheme, with a color scheme and typography built from that same palette. The
 * top-level color getters read LocalPalette.current, so they match the chosen palette only inside
 * AllHandsTheme. isDarkTheme and setDarkTheme keep the choice in shared preferences as the string
 * "dark" or "light".
 */
package com.dordatro.allhands.ui

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dordatro.allhands.R

// Warm neutral palette with a spruce accent and an optional dark mode.

private const val PREFS = "all-hands"
/**
 * Key under PREFS whose value is compared against "dark" by isDarkTheme.
 */
private const val THEME = "theme"

private val Light = Palette(
    bg = Color(0xFFF3EFE7),
    surface = Color(0xFFFFFCF8),
    ink = Color(0xFF1C1916),
    muted = Color(0xFF5F584F),
    line = Color(0xFFE3DACD),
    lineStrong = Color(0xFFD0C5B6),
    spruce = Color(0xFF1F5C49),
    spruceSoft = Color(0xFFE5F0EB),
    danger = Color(0xFF8D3B32),
    dangerSoft = Color(0xFFF8ECEA),
)

/**
 * Has the same fields as Light, so swapping palettes changes every themed color together.
 */
private val Dark = Palette(
    bg = Color(0xFF1A1612),
    surface = Color(0xFF26211C),
    ink = Color(0xFFF3EFE7),
    muted = Color(0xFFC4B8AA),
    line = Color(0xFF3A332C),
    lineStrong = Color(0xFF4E453C),
    spruce = Color(0xFF8FCBB6),
    spruceSoft = Color(0xFF24352F),
    danger = Color(0xFFE7A39B),
    dangerSoft = Color(0xFF3A2422),
)

/**
 * Defaults to Light, so reads outside AllHandsTheme get light colors. Being static, a new provided
 * value recomposes the whole provided subtree instead of tracking individual readers.
 */
private val LocalPalette = staticCompositionLocalOf { Light }

/** Color for content drawn on a colored fill. */
val OnFill = Color(0xFFFFFCF8)

/**
 * Each getter must be read from a composable and resolves to the nearest provided palette.
 */
val bg @Composable get() = LocalPalette.current.bg
val surface @Composable get() = LocalPalette.current.surface
val ink @Composable get() = LocalPalette.current.ink
val muted @Composable get() = LocalPalette.current.muted
val line @Composable get() = LocalPalette.current.line
val lineStrong @Composable get() = LocalPalette.current.lineStrong
val spruce @Composable get() = LocalPalette.current.spruce
val spruceSoft @Composable get() = LocalPalette.current.spruceSoft
val danger @Composable get() = LocalPalette.current.danger
val dangerSoft @Composable get() = LocalPalette.current.dangerSoft

/**
 * A missing key, "light" or any other string gives false, so only the exact string "dark" selects
 * dark mode.
 */
fun Context.isDarkTheme(): Boolean =
    getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(THEME, "light") == "dark"

/**
 * apply() updates the in-memory preferences at once and writes to disk in the background.
 */
fun Context.setDarkTheme(dark: Boolean) {
    getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putString(THEME, if (dark) "dark" else "light").apply()
}

/**
 * A fixed list of six colors that ignores the light or dark palette.
 */
val MarkColors = listOf(
    Color(0xFF1F5C49), Color(0xFF3A4654), Color(0xFF4A4038),
    Color(0xFF2F4A4E), Color(0xFF3C3844), Color(0xFF3F4A32),
)

private val DisplayFont = FontFamily(Font(R.font.fraunces, FontWeight.Medium))
private val BodyFont = FontFamily(Font(R.font.source_sans_3, FontWeight.Normal))

/**
 * Built per palette so default text colors follow the theme: bodySmall uses muted, and every other
 * style uses ink.
 */
private fun appTypography(p: Palette) = Typography(
    headlineLarge = TextStyle(
        fontFamily = DisplayFont, fontWeight = FontWeight.Medium,
        fontSize = 44.sp, lineHeight = 48.sp, color = p.ink,
    ),
    headlineMedium = TextStyle(
        fontFamily = DisplayFont, fontWeight = FontWeight.Medium,
        fontSize = 32.sp, lineHeight = 36.sp, color = p.ink,
    ),
    titleLarge = TextStyle(
        fontFamily = DisplayFont, fontWeight = FontWeight.Medium,
        fontSize = 28.sp, lineHeight = 32.sp, color = p.ink,
    ),
    titleMedium = TextStyle(
        fontFamily = BodyFont, fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp, lineHeight = 22.sp, color = p.ink,
    ),
    bodyLarge = TextStyle(
        fontFamily = BodyFont, fontWeight = FontWeight.Normal,
        fontSize = 16.sp, lineHeight = 22.sp, color = p.ink,
    ),
    bodyMedium = TextStyle(
        fontFamily = BodyFont, fontWeight = FontWeight.Normal,
        fontSize = 14.sp, lineHeight = 20.sp, color = p.ink,
    ),
    bodySmall = TextStyle(
        fontFamily = BodyFont, fontWeight = FontWeight.Normal,
        fontSize = 13.sp, lineHeight = 18.sp, color = p.muted,
    ),
    labelLarge = TextStyle(
        fontFamily = BodyFont, fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp, lineHeight = 18.sp, color = p.ink,
    ),
)

@Composable
fun AllHandsTheme(dark: Boolean, content: @Composable () -> Unit) {
    val p = if (dark) Dark else Light
    // Both schemes map the palette the same way, except onPrimary and onError. These use bg in
    // dark mode and surface in light mode.
    val colors = if (dark) darkColorScheme(
        primary = p.spruce, onPrimary = p.bg,
        secondary = p.spruceSoft, onSecondary = p.spruce,
        background = p.bg, onBackground = p.ink,
        surface = p.surface, onSurface = p.ink,
        error = p.danger, onError = p.bg,
        outline = p.lineStrong,
    ) else lightColorScheme(
        primary = p.spruce, onPrimary = p.surface,
        secondary = p.spruceSoft, onSecondary = p.spruce,
        background = p.bg, onBackground = p.ink,
        surface = p.surface, onSurface = p.ink,
        error = p.danger, onError = p.surface,
        outline = p.lineStrong,
    )
    // The provider wraps MaterialTheme so the getters and Material components inside see the same
    // palette.
    CompositionLocalProvider(LocalPalette provides p) {
        MaterialTheme(colorScheme = colors, typography = appTypography(p), content = content)
    }
}
