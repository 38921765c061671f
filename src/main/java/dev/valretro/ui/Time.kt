package dev.valretro.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import dev.valretro.data.Event
import java.time.DateTimeException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.delay

/** 24-hour time of day, e.g. "14:05". */
private val Time24: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/** 12-hour wall clock, e.g. "2:05 PM". */
private val Time12: DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm a")

/** On-the-hour 12-hour label, e.g. "2 PM". */
private val Time12Hour: DateTimeFormatter = DateTimeFormatter.ofPattern("h a")
private val Clock12: DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm")

/** Resolves an event to a local time window. All-day events span whole day(s); timed events are
 *  converted from their offset timestamp into [zone]. Returns null if a timestamp can't be parsed. */
fun Event.occurrence(zone: ZoneId): Occurrence? = try {
    if (allDay) {
        // Keep only the leading yyyy-MM-dd, so any time part after the date is ignored for all-day
        // events.
        val first = LocalDate.parse(start.take(10))
        var last = LocalDate.parse(end.take(10))
        // A missing or non-positive span becomes one full day, so an all-day event always covers
        // at least its start date.
        if (!last.isAfter(first)) last = first.plusDays(1)
        Occurrence(this, true, first.atStartOfDay(), last.atStartOfDay())
    } else {
        val s = OffsetDateTime.parse(start).atZoneSameInstant(zone).toLocalDateTime()
        var e = OffsetDateTime.parse(end).atZoneSameInstant(zone).toLocalDateTime()
        // An end before the start collapses to a zero-length event, which timeRange shows as a
        // single time.
        if (e.isBefore(s)) e = s
        Occurrence(this, false, s, e)
    }
} catch (_: DateTimeException) {
    null
}

/** Occurrences bucketed by the day(s) they touch, restricted to [from, to]. A multi-day event is
 *  repeated under each day it covers. */
fun occurrencesByDay(
    events: List<Event>,
    from: LocalDate,
    to: LocalDate,
    zone: ZoneId,
): Map<LocalDate, List<Occurrence>> {
    val byDay = HashMap<LocalDate, MutableList<Occurrence>>()
    val occurrences = events.mapNotNull { it.occurrence(zone) }
    for (occurrence in occurrences) {
        // Clamp to the requested window; an event wholly outside it gives first after last, so the
        // loop adds nothing.
        val first = maxOf(occurrence.firstDay, from)
        val last = minOf(occurrence.lastDay, to)
        var day = first
        while (!day.isAfter(last)) {
            byDay.getOrPut(day) { mutableListOf() }.add(occurrence)
            day = day.plusDays(1)
        }
    }
    // False sorts before true, so all-day events come first, then by start, with title breaking
    // ties.
    val order = compareBy<Occurrence>({ !it.allDay }, { it.start }, { it.event.title })
    return byDay.mapValues { (_, list) -> list.sortedWith(order) }
}

/** Formats a time of day either 24-hour ("14:00") or 12-hour ("2 PM" / "2:30 PM"). The 12-hour
 *  form folds ":00" away. */
fun formatTime(time: LocalTime, use24h: Boolean): String = when {
    use24h -> time.format(Time24)
    // On the hour the minutes are dropped, e.g. 14:00 gives "2 PM".
    time.minute == 0 -> time.format(Time12Hour)
    else -> time.format(Time12)
}

/** Clock reading without the AM/PM suffix. */
fun formatClock(time: LocalTime, use24h: Boolean): String =
    time.format(if (use24h) Time24 else Clock12)

/** Human time range for one occurrence as it falls on [day]. */
fun timeRange(occurrence: Occurrence, day: LocalDate, use24h: Boolean): String {
    if (occurrence.allDay) return if (occurrence.firstDay == occurrence.lastDay) "All day"
    else "All day, until ${occurrence.lastDay.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault())}"
    val startsToday = occurrence.firstDay == day
    val endsToday = occurrence.lastDay == day
    val start = formatTime(occurrence.start.toLocalTime(), use24h)
    val end = formatTime(occurrence.end.toLocalTime(), use24h)
    return when {
        // Zero-length events show only their start.
        startsToday && endsToday -> if (occurrence.start == occurrence.end) start else "$start – $end"
        startsToday -> "From $start"
        endsToday -> "Until $end"
        else -> "All day"
    }
}

/** Friendly heading for a day relative to [today]. */
fun relativeDay(day: LocalDate, today: LocalDate): String = when (day) {
    today -> "Today"
    today.plusDays(1) -> "Tomorrow"
    today.minusDays(1) -> "Yesterday"
    else -> day.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault())
}

/** Minutes-since-midnight back to a time of day. */
fun Int.minutesToTime(): LocalTime =
    LocalTime.of(this / 60 % 24, this % 60)

/** True when [now] falls inside the quiet window [startMinutes, endMinutes), supporting windows
 *  that run overnight (e.g. 22:00-07:00). A window whose start and end match disables the feature. */
fun inQuietHours(now: LocalTime, startMinutes: Int, endMinutes: Int): Boolean {
    // Seconds are dropped, so the window is checked per minute.
    val current = now.hour * 60 + now.minute
    // Equal bounds give an empty range, so this is always false.
    return if (startMinutes <= endMinutes) current in startMinutes until endMinutes
    else current >= startMinutes || current < endMinutes
}

/** Re-emits the current time at each [stepMillis] boundary of the wall clock. */
@Composable
fun rememberNow(stepMillis: Long = 60_000L): State<LocalDateTime> =
    produceState(initialValue = LocalDateTime.now(), key1 = stepMillis) {
        while (true) {
            val now = System.currentTimeMillis()
            // Waits for the next epoch-aligned multiple of the step, e.g. 45.3 s past with a 60 s
            // step waits 14.7 s.
            delay(stepMillis - now % stepMillis)
            value = LocalDateTime.now()
        }
    }
