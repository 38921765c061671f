/*
 * Checks the calendar rules in plain JVM tests: how events become per-day occurrences in a zone,
 * how timeRange describes each day of a span, and the start, end, id and colour that buildEvent
 * produces. Most cases run in UTC, so the day numbers read directly, and named zones are used only
 * where offsets are the point.
 */
package dev.valretro

import dev.valretro.data.Event
import dev.valretro.ui.EventTypes
import dev.valretro.ui.calendar.buildEvent
import dev.valretro.ui.occurrence
import dev.valretro.ui.occurrencesByDay
import dev.valretro.ui.timeRange
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the calendar's jobs rest on: occurrences, time ranges and the events the editor builds. */
class CalendarRulesTest {
    private val utc = ZoneId.of("UTC")
    /**
     * Every day in these tests falls in the same month, so a single number picks the day.
     */
    private fun day(d: Int) = LocalDate.of(2026, 3, d)
    /**
     * The helpers use the id as the title too, so assertions can name events by id.
     */
    private fun allDay(id: String, start: String, end: String) = Event(id, id, start, end, allDay = true)
    private fun timed(id: String, start: String, end: String) = Event(id, id, start, end)

    @Test fun occurrencesResolveSpansZonesAndBadInput() {
        // An all-day end at or before its start still covers the start day; a time part is ignored.
        val one = allDay("a", "2026-03-10T00:00:00Z", "2026-03-10").occurrence(utc)!!
        assertEquals(day(10) to day(10), one.firstDay to one.lastDay)
        // A timed event is moved into the zone asked for.
        val auckland = timed("t", "2026-03-10T23:30:00Z", "2026-03-11T00:30:00Z").occurrence(ZoneId.of("Pacific/Auckland"))!!
        assertEquals(LocalDateTime.of(2026, 3, 11, 12, 30), auckland.start)
        // Ending at midnight ends on the start day; an end before the start collapses to it.
        assertEquals(day(10), timed("m", "2026-03-10T22:00:00Z", "2026-03-11T00:00:00Z").occurrence(utc)!!.lastDay)
        val backwards = timed("b", "2026-03-10T14:00:00Z", "2026-03-10T13:00:00Z").occurrence(utc)!!
        assertEquals(backwards.start, backwards.end)
        // A collapsed occurrence has equal start and end, so timeRange shows one time instead of a
        // range.
        assertEquals("2 PM", timeRange(backwards, day(10), false))
        // Text that cannot be parsed gives no occurrence, so callers must handle null.
        assertNull(timed("x", "tomorrow", "later").occurrence(utc))
    }

    @Test fun occurrencesByDayRepeatsClampsAndOrders() {
        val events = listOf(
            timed("late", "2026-03-11T18:00:00Z", "2026-03-11T19:00:00Z"),
            timed("early", "2026-03-11T08:00:00Z", "2026-03-11T09:00:00Z"),
            allDay("trip", "2026-03-10", "2026-03-13"),
        )
        // The trip's exclusive end of day 13 means it covers days 10 to 12. Clamping to the range
        // from day 11 to day 20 leaves days 11 and 12, the only days with events.
        val byDay = occurrencesByDay(events, day(11), day(20), utc)
        assertEquals(setOf(day(11), day(12)), byDay.keys)
        // All-day occurrences come first, then timed ones by start time, whatever order the input
        // list had.
        assertEquals(listOf("trip", "early", "late"), byDay.getValue(day(11)).map { it.event.id })
    }

    @Test fun timeRangeNamesEachDayOfASpan() {
        val night = timed("n", "2026-03-10T22:00:00Z", "2026-03-12T02:00:00Z").occurrence(utc)!!
        // A span of three days reads as its start time, then "All day", then its end time.
        assertEquals(listOf("From 10 PM", "All day", "Until 2 AM"), (10..12).map { timeRange(night, day(it), false) })
        val trip = allDay("trip", "2026-03-10", "2026-03-13").occurrence(utc)!!
        // The exclusive end of day 13 makes day 12, a Thursday, the last day named.
        assertEquals("All day, until Thursday", timeRange(trip, day(10), false))
        val meeting = timed("m", "2026-03-10T14:00:00Z", "2026-03-10T15:30:00Z").occurrence(utc)!!
        // The range uses an en dash with spaces. The 24-hour form keeps minutes, while the 12-hour
        // form drops ":00".
        assertEquals("14:00 – 15:30", timeRange(meeting, day(10), true))
        assertEquals("2 PM – 3:30 PM", timeRange(meeting, day(10), false))
    }

    @Test fun buildEventMakesAllDayAndTimedEvents() {
        val berlin = ZoneId.of("Europe/Berlin")
        // "Work" is asserted to be the third event type's colour. A location of one space becomes
        // null, and end and start are both noon here.
        val new = buildEvent(null, null, utc, " Dentist ", " ", "", "Work", true, day(10), LocalTime.NOON, LocalTime.NOON)
        assertTrue(new.id.startsWith("local-"))
        assertEquals(listOf("Dentist", "2026-03-10", "2026-03-11", EventTypes[2].hex), listOf(new.title, new.start, new.end, new.color))
        assertNull(new.location)

        // Moving a three-day all-day event keeps its length, id and calendar.
        val trip = allDay("local-trip", "2026-03-10", "2026-03-13").copy(calendar = "Family")
        // The old occurrence spans 3 days, so moving to day 20 ends on day 23. The id and calendar
        // are kept from the initial event.
        val moved = buildEvent(trip, trip.occurrence(utc), utc, "Trip", "", "", "Family", true, day(20), LocalTime.NOON, LocalTime.NOON)
        assertEquals(listOf("local-trip", "Family", "2026-03-20", "2026-03-23"), listOf(moved.id, moved.calendar, moved.start, moved.end))

        // The end parameter comes first: 15:00 is the end and 14:00 the start. Berlin is at +02:00
        // in July.
        val timed = buildEvent(null, null, berlin, "Swim", "Pool", "Towel", "Family", false, LocalDate.of(2026, 7, 1), LocalTime.of(15, 0), LocalTime.of(14, 0))
        assertEquals("2026-07-01T14:00+02:00" to "2026-07-01T15:00+02:00", timed.start to timed.end)
        // The end of 1:00 is before the start of 22:00, so it moves to day 11. Berlin is still at
        // +01:00 on that March day.
        val overnight = buildEvent(null, null, berlin, "Party", "", "", "Family", false, day(10), LocalTime.of(1, 0), LocalTime.of(22, 0))
        assertEquals("2026-03-10T22:00+01:00" to "2026-03-11T01:00+01:00", overnight.start to overnight.end)
    }
}
