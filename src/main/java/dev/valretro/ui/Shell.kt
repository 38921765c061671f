/*
 * Builds the app's outer screen layout and a time-of-day greeting string. Shell places a
 * fixed-width rail on the left and, in the remaining width, a header row above a slot that hosts
 * whatever content the caller passes. Taps on the rail and on the weather pill all go back through
 * the one onNavigate callback. Shell keeps no selection state of its own, so the caller decides
 * what current becomes and recomposes with it. greeting is a pure helper that does not depend on
 * the layout.
 */
package dev.valretro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.valretro.R
import dev.valretro.data.WeatherReport
import dev.valretro.ui.components.Clock
import dev.valretro.ui.weather.WeatherPill
import java.time.LocalTime

/** "Good morning, <name>" for the current hour, with the name omitted when blank. */
fun greeting(now: LocalTime, name: String): String {
    // Hours 5 to 11 give morning and 12 to 16 give afternoon; every other hour, including 0 to 4
    // after midnight, falls to evening. For example, 04:30 yields "Good evening" and 16:59 yields
    // "Good afternoon".
    val word = when (now.hour) {
        in 5..11 -> "Good morning"
        in 12..16 -> "Good afternoon"
        else -> "Good evening"
    }
    // Trimming makes a name of only spaces count as blank, so it returns just the word, such as
    // "Good morning". A padded name is joined without its surrounding spaces.
    val who = name.trim()
    return if (who.isNotEmpty()) "$word, $who" else word
}

/**
 * The app's chrome: the side rail on the left and, on the right, the title row (big
 * title + subtitle on the left, the weather pill and the clock on the right) over the
 * current tab's content.
 */
@Composable
fun Shell(
    current: Destination,
    title: String,
    subtitle: String,
    report: WeatherReport?,
    use24h: Boolean,
    onNavigate: (Destination) -> Unit,
    content: @Composable () -> Unit,
) {
    // Modifier order matters here: background is applied before safeDrawingPadding, so the color
    // fills behind the system bars while the rail and the content stay inside the safe insets.
    Row(
        modifier = Modifier.fillMaxSize().background(screenBackground).safeDrawingPadding(),
    ) {
        Sidebar(current, onNavigate)
        // Weight 1 in the outer Row gives this column all the width left after the 100dp rail.
        Column(modifier = Modifier.weight(1f).fillMaxHeight().padding(top = 26.dp, end = 28.dp, bottom = 24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the title block shrink so the pill and the clock keep their
                // natural width. A long title is then ellipsized, while the subtitle is only
                // limited to one line.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        title,
                        style = MaterialTheme.typography.headlineLarge.copy(fontSize = 34.sp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodyLarge,
                        color = Mono.muted,
                        maxLines = 1,
                    )
                }
                // Tapping the pill goes to the Weather tab, the same as the Weather button on the
                // rail.
                WeatherPill(report = report, onClick = { onNavigate(Destination.Weather) })
                Spacer(Modifier.width(14.dp))
                Box(
                    modifier = Modifier
                        .height(58.dp)
                        .glass(CircleShape)
                        .padding(horizontal = 22.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Clock(use24h = use24h, style = MaterialTheme.typography.headlineSmall.copy(fontSize = 26.sp))
                }
            }
            Spacer(Modifier.height(22.dp))
            // Weight 1 gives the content slot all the height left under the header row and the
            // 22dp gap.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) { content() }
        }
    }
}

/** The left rail: logo on top, the four main glyphs in a glass-pill group in the middle, settings at the bottom. */
@Composable
private fun Sidebar(current: Destination, onNavigate: (Destination) -> Unit) {
    Column(
        modifier = Modifier.width(100.dp).fillMaxHeight().padding(vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(painterResource(R.drawable.ic_logo), contentDescription = "Kiwi Calendar", modifier = Modifier.size(34.dp), tint = Mono.ink)
        // This spacer and its twin below share the free height equally, which centers the glyph
        // group between the logo and the settings button.
        Spacer(Modifier.weight(1f))
        Column(
            modifier = Modifier
                .glass(RoundedCornerShape(34.dp), color = Mono.ink.copy(alpha = 0.035f))
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            RoundButton(Glyphs.calendar, "Calendar", { onNavigate(Destination.Calendar) }, size = 52.dp, active = current == Destination.Calendar)
            RoundButton(Glyphs.weather, "Weather", { onNavigate(Destination.Weather) }, size = 52.dp, active = current == Destination.Weather)
            RoundButton(Glyphs.photos, "Show photos", { onNavigate(Destination.Photos) }, size = 52.dp)
            RoundButton(Glyphs.phone, "Add from phone", { onNavigate(Destination.Phone) }, size = 52.dp)
        }
        Spacer(Modifier.weight(1f))
        // The settings button sits after the second spacer, so it stays pinned to the bottom of
        // the rail.
        RoundButton(Glyphs.gear, "Settings", { onNavigate(Destination.Settings) }, size = 52.dp, active = current == Destination.Settings)
    }
}
