/*
 * Builds the app's Material 3 theme from an appearance setting, choosing a dark or light color
 * scheme plus an Outfit-based type scale. Before handing off to MaterialTheme, it publishes the
 * same light/dark decision to Mono. It also turns event hex colors into gray tones. parseHexColor
 * feeds eventTone, and eventTypeFor snaps that tone to the nearest gray category in EventTypes.
 */
package dev.valretro.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import dev.valretro.R

import kotlin.math.abs

/**
 * Bundles Light, Normal, Medium and SemiBold weights; MonoTypography only asks for the first
 * three.
 */
val Outfit = FontFamily(
    Font(R.font.outfit_light, FontWeight.Light),
    Font(R.font.outfit_regular, FontWeight.Normal),
    Font(R.font.outfit_medium, FontWeight.Medium),
    Font(R.font.outfit_semibold, FontWeight.SemiBold),
)

/**
 * Dark scheme is near-monochrome: black background, white accents, and a white error color, so
 * errors are not marked by hue here.
 */
private val DarkColors = darkColorScheme(
    primary = Color.White, onPrimary = Color.Black,
    primaryContainer = Color(0xFF2B2B2B), onPrimaryContainer = Color.White,
    secondary = Color.White, onSecondary = Color.Black,
    secondaryContainer = Color(0xFF2B2B2B), onSecondaryContainer = Color.White,
    tertiary = Color.White, onTertiary = Color.Black,
    tertiaryContainer = Color(0xFF2B2B2B), onTertiaryContainer = Color.White,
    background = Color.Black, onBackground = Color.White,
    surface = Color(0xFF121212), onSurface = Color.White,
    surfaceVariant = Color(0xFF1E1E1E), onSurfaceVariant = Color(0xFFA8A8A8),
    error = Color.White, onError = Color.Black,
    outline = Color(0xFF6E6E6E), outlineVariant = Color(0xFF2B2B2B),
    scrim = Color.Black,
    surfaceBright = Color(0xFF2B2B2B), surfaceContainer = Color(0xFF161616), surfaceContainerHigh = Color(0xFF1C1C1C),
    surfaceContainerHighest = Color(0xFF262626), surfaceContainerLow = Color(0xFF0E0E0E),
    surfaceContainerLowest = Color(0xFF050505), surfaceDim = Color.Black,
)

/**
 * Stock Material 3 type scale; every style keeps its size, line height and spacing.
 */
private val Base = Typography()
/**
 * Only font family and weight are replaced; copy leaves all other TextStyle fields as they were.
 */
private fun TextStyle.outfit(weight: FontWeight) = copy(fontFamily = Outfit, fontWeight = weight)
private val MonoTypography = Typography(
    displayLarge = Base.displayLarge.outfit(FontWeight.Light),
    displayMedium = Base.displayMedium.outfit(FontWeight.Light),
    displaySmall = Base.displaySmall.outfit(FontWeight.Normal),
    headlineLarge = Base.headlineLarge.outfit(FontWeight.Medium),
    headlineMedium = Base.headlineMedium.outfit(FontWeight.Normal),
    headlineSmall = Base.headlineSmall.outfit(FontWeight.Normal),
    titleLarge = Base.titleLarge.outfit(FontWeight.Medium),
    titleMedium = Base.titleMedium.outfit(FontWeight.Medium),
    titleSmall = Base.titleSmall.outfit(FontWeight.Medium),
    bodyLarge = Base.bodyLarge.outfit(FontWeight.Normal),
    bodyMedium = Base.bodyMedium.outfit(FontWeight.Normal),
    bodySmall = Base.bodySmall.outfit(FontWeight.Normal),
    labelLarge = Base.labelLarge.outfit(FontWeight.Medium),
    labelMedium = Base.labelMedium.outfit(FontWeight.Normal),
    labelSmall = Base.labelSmall.outfit(FontWeight.Normal),
)

// Light: near-black primary on white and pale blue-gray surfaces.
private val LightColors = lightColorScheme(
    primary = Color(0xFF15191F), onPrimary = Color.White,
    primaryContainer = Color(0xFFE5E9EF), onPrimaryContainer = Color(0xFF15191F),
    secondary = Color(0xFF252B35), onSecondary = Color.White,
    secondaryContainer = Color(0xFFE8EBF0), onSecondaryContainer = Color(0xFF15191F),
    tertiary = Color(0xFF252B35), onTertiary = Color.White,
    background = Color(0xFFF4F6F9), onBackground = Color(0xFF15191F),
    surface = Color.White, onSurface = Color(0xFF15191F),
    surfaceVariant = Color(0xFFE8EBF0), onSurfaceVariant = Color(0xFF4C5666),
    error = Color(0xFFA12235), onError = Color.White,
    outline = Color(0xFF5B6471), outlineVariant = Color(0xFFC9D0D9),
    scrim = Color.Black,
    surfaceBright = Color.White, surfaceContainer = Color(0xFFF0F2F6), surfaceContainerHigh = Color(0xFFE9EDF2),
    surfaceContainerHighest = Color(0xFFDDE3EA), surfaceContainerLow = Color(0xFFFBFCFE),
    surfaceContainerLowest = Color.White, surfaceDim = Color(0xFFE6EAF0),
)

// Categories as shades of gray, Important brightest.
val EventTypes = listOf(
    EventType("Important", "#FFFFFF"),
    EventType("Family", "#C8C8C8"),
    EventType("Work", "#9A9A9A"),
    EventType("Personal", "#6E6E6E"),
)

@Composable
fun KiwiTheme(appearance: String? = "system", content: @Composable () -> Unit) {
    // Matching is exact, so anything other than "light" or "dark" follows the system setting. That
    // includes null, the default "system", and "Dark" with a capital letter.
    val dark = when (appearance) { "light" -> false; "dark" -> true; else -> isSystemInDarkTheme() }
    // Publish the palette BEFORE MaterialTheme so custom-color reads this composition agree with
    // the stock Material 3 components it wraps.
    Mono.isLight = !dark
    // The same dark flag drives both Mono and the scheme, so custom and Material colors cannot
    // disagree within a composition.
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, typography = MonoTypography, content = content)
}

/**
 * Accepts "RRGGBB" with or without a leading '#' and returns an opaque Color; null input, a wrong
 * length or non-hex digits give null.
 */
fun parseHexColor(hex: String?): Color? {
    val c = hex?.removePrefix("#") ?: return null
    if (c.length != 6) return null
    // Six hex digits fit in 24 bits, and OR-ing 0xFF000000 forces full alpha. For example,
    // "#3366CC" gives 0xFF3366CC.
    return c.toLongOrNull(16)?.let { Color(0xFF000000 or it) }
}

// Fold a colored hex to a gray by luminance; grays pass through unchanged, and a missing or
// invalid hex gives white.
fun eventTone(hex: String?): Color {
    val base = parseHexColor(hex) ?: return Color.White
    // Exact channel equality means only true grays such as "#9A9A9A" pass through untouched.
    if (base.red == base.green && base.green == base.blue) return base
    // Maps luminance 0..1 onto gray 0.42..1.0, so a colored event is never darker than 0.42. For
    // example, luminance 0.5 gives 0.42 + 0.29 = 0.71.
    val v = (0.42f + 0.58f * base.luminance().coerceIn(0f, 1f))
    return Color(v, v, v)
}

/**
 * Every path through eventTone returns equal channels, so the red channel alone stands for the
 * tone. For example, tone 0.71 sits 0.074 from Family (0xC8/255 ≈ 0.784) and 0.106 from Work
 * (0x9A/255 ≈ 0.604), so it yields Family. On a tie, minBy keeps the earlier category in list
 * order.
 */
fun eventTypeFor(hex: String?): EventType {
    val l = eventTone(hex).red
    // Pick the category whose gray tone is nearest to the event's tone.
    return EventTypes.minBy { abs(eventTone(it.hex).red - l) }
}
