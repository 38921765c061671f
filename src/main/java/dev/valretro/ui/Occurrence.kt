package dev.valretro.ui

import dev.valretro.data.Event

import java.time.LocalDate
import java.time.LocalDateTime

// An event placed on the calendar with its resolved start and end.
data class Occurrence(val event: Event, val allDay: Boolean, val start: LocalDateTime, val end: LocalDateTime) {
    val firstDay: LocalDate get() = start.toLocalDate()
    val lastDay: LocalDate get() = when {
        // An all-day end is an EXCLUSIVE iCal DTEND. Subtract one day even for single-day
        // events.
        allDay -> end.toLocalDate().minusDays(1)
        // Stepping back one nanosecond keeps a timed end at exactly midnight on the previous day:
        // 22:00 to 00:00 the next day ends on the start day. An end at or before start collapses
        // to the start day.
        end.isAfter(start) -> end.minusNanos(1).toLocalDate()
        else -> start.toLocalDate()
    }
}
