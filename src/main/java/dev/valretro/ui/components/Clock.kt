/*
 * Shows the current time of day, formatted by formatClock. It redraws whenever the time held by
 * rememberNow changes.
 */
package dev.valretro.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import dev.valretro.ui.Mono
import dev.valretro.ui.formatClock
import dev.valretro.ui.rememberNow

/** The time of day, without AM/PM, refreshed on each minute. */
@Composable
fun Clock(use24h: Boolean, style: TextStyle, color: Color = Mono.ink) {
    // Reading through the delegate makes this composable recompose each time rememberNow publishes
    // a new time.
    val now by rememberNow()
    Text(formatClock(now.toLocalTime(), use24h), color = color, style = style)
}
