/*
 * Lays out the month view as a column: a header for changing the shown month or starting a new
 * event, a line counting the events and family photos in the current snapshot, and the month grid.
 * The caller owns every state holder and passes it in. The header writes monthState, the grid
 * reads the month and the selected day and writes selectedState, and the new-event action sets
 * creatingState to true, so whatever reads those holders sees each change.
 */
package dev.valretro.ui.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.valretro.data.Snapshot
import dev.valretro.ui.Mono
import dev.valretro.ui.Occurrence

import java.time.LocalDate
import java.time.YearMonth

/**
 * gridStart and weeks go to MonthGrid unchanged and are not recomputed here when the header
 * changes the month. Picking a day only sets selectedState and leaves monthState as it is.
 */
@Composable
private fun MonthPanel(
    monthState: MutableState<YearMonth>,
    gridStart: LocalDate,
    weeks: Int,
    today: LocalDate,
    byDay: Map<LocalDate, List<Occurrence>>,
    selectedState: MutableState<LocalDate>,
    creatingState: MutableState<Boolean>,
    snapshotState: State<Snapshot>,
    modifier: Modifier = Modifier,
) {
    // The 24dp padding is added after the caller's modifier, so it sits inside any size or
    // background the caller sets.
    Column(
        modifier = modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Month header
        var month by monthState
        // month is delegated to monthState, so onPrevious and onNext read its value at click time.
        // Repeated taps therefore step one month each, and YearMonth rolls over the year, for
        // example from January back to December.
        MonthHeader(
            month = month,
            onMonthChange = { month = it },
            onNewEvent = { creatingState.value = true },
            onPrevious = { month = month.minusMonths(1) },
            onNext = { month = month.plusMonths(1) },
        )

        Spacer(Modifier.height(12.dp))

        // Stats under header
        val s = snapshotState.value
        // The counts come from the snapshot read just above, so they follow each new snapshot.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${s.events.size} events", color = Mono.muted, style = MaterialTheme.typography.labelMedium)
            Text("•", color = Mono.faint)
            Text("${s.photos.size} family photos", color = Mono.muted, style = MaterialTheme.typography.labelMedium)
        }

        Spacer(Modifier.height(12.dp))

        // The grid fills remaining space
        MonthGrid(
            month = month,
            gridStart = gridStart,
            weeks = weeks,
            today = today,
            selected = selectedState.value,
            byDay = byDay,
            onPick = { selectedState.value = it },
            modifier = Modifier.weight(1f),
        )
    }
}
