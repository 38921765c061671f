/*
 * Lays out start and end time steppers side by side, each taking an equal share of the row width.
 * Plus and minus shift a time by fifteen minutes, and tapping a label records in picking which
 * time is being chosen.
 */
package dev.valretro.ui.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.valretro.ui.formatTime
import java.time.LocalTime

@Composable
internal fun EventEditorRowContent(
    use24h: Boolean,
    start: MutableState<LocalTime>,
    end: MutableState<LocalTime>,
    picking: MutableState<Picking?>,
    // Applies a new start time; provided by the enclosing editor.
    moveStart: (LocalTime) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Start changes go through moveStart instead of writing start directly, so the enclosing
        // editor applies them. For example, 09:00 minus sends 08:45.
        Stepper(
            label = formatTime(start.value, use24h),
            onMinus = { moveStart(start.value.minusMinutes(15)) },
            onPlus = { moveStart(start.value.plusMinutes(15)) },
            onToggle = { picking.value = Picking.Start },
            modifier = Modifier.weight(1f),
        )
        // End is written directly, so this row never adjusts it to follow start. LocalTime wraps
        // at midnight, so 23:50 plus becomes 00:05.
        Stepper(
            label = formatTime(end.value, use24h),
            onMinus = { end.value = end.value.minusMinutes(15) },
            onPlus = { end.value = end.value.plusMinutes(15) },
            onToggle = { picking.value = Picking.End },
            modifier = Modifier.weight(1f),
        )
    }
}
