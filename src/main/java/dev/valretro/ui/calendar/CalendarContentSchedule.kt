/*
 * Shows the selected day's schedule by handing SchedulePanel the occurrences that byDay holds for
 * selectedState's date, with an empty list when that date has no entry. Moving between days always
 * goes through selectDate with both selectedState and monthState. Clicking an event writes
 * openedState, and the new-event action sets creatingState to true.
 */
package dev.valretro.ui.calendar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import dev.valretro.data.AppContainer
import dev.valretro.data.AppSettings
import dev.valretro.data.Event
import dev.valretro.data.Snapshot
import dev.valretro.ui.Occurrence

import java.time.LocalDate
import java.time.YearMonth

/** One day's schedule (the selected day). */
@Composable
private fun Schedule(
    byDay: Map<LocalDate, List<Occurrence>>,
    container: AppContainer,
    settings: AppSettings,
    selectedState: MutableState<LocalDate>,
    monthState: MutableState<YearMonth>,
    today: LocalDate,
    snapshotState: State<Snapshot>,
    openedState: MutableState<Event?>,
    creatingState: MutableState<Boolean>,
    modifier: Modifier = Modifier,
) {
    // The previous and next actions compute from selectedState.value when tapped, so each tap
    // moves exactly one day from the current selection, and monthState is passed along with the
    // new date.
    SchedulePanel(
        date = selectedState.value,
        occurrences = byDay[selectedState.value] ?: emptyList(),
        photos = snapshotState.value.photos,
        store = container.store,
        use24h = settings.use24h,
        onToday = { selectDate(selectedState, monthState, today) },
        onPrevious = { selectDate(selectedState, monthState, selectedState.value.minusDays(1)) },
        onNext = { selectDate(selectedState, monthState, selectedState.value.plusDays(1)) },
        onEventClick = { openedState.value = it },
        onNewEvent = { creatingState.value = true },
        modifier = modifier,
    )
}
