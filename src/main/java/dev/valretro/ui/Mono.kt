package dev.valretro.ui

import androidx.compose.ui.graphics.Color

// Live palette surfaced to composables. `isLight` is written by the theme on each composition
// (before the MaterialTheme block), so the custom colors below follow the same system/light/dark
// setting as the Material color scheme.
object Mono {
    /**
     * Starts false, so any read before KiwiTheme first runs gets the dark palette.
     */
    var isLight: Boolean = false
    /**
     * Each getter reads isLight on every access, so values are never cached across a theme switch.
     */
    val ink: Color get() = if (isLight) Color(0xFF15191F) else Color(0xFFFFFFFF)
    val paper: Color get() = if (isLight) Color(0xFFFFFFFF) else Color(0xFF000000)
    val muted: Color get() = if (isLight) Color(0xFF4C5666) else Color(0xFFB9BCC4)
    val faint: Color get() = if (isLight) Color(0xFF626C7B) else Color(0xFF929AA5)
    val card: Color get() = if (isLight) Color(0xFFFFFFFF) else Color(0xFF181B21)
    val cardStrong: Color get() = if (isLight) Color(0xFFE9EDF2) else Color(0xFF2A2F38)
    val border: Color get() = if (isLight) Color(0xFFC7CED8) else Color(0xFF414650)
    val hairline: Color get() = if (isLight) Color(0xFFD8DEE6) else Color(0xFF303640)
    val sheet: Color get() = if (isLight) Color(0xFFFFFFFF) else Color(0xFF171A20)
}
