/*
 * Drives the calendar screen through Compose semantics: the month grid and its pickers, the day
 * schedule panel, new, edited and deleted events, the read-only details dialog and the phone QR
 * dialog. Each test first calls openCalendar, sometimes with a change to the settings, then steps
 * the UI and asserts on visible text. Some tests also ask the stub server, through stub.sync(),
 * what the app pushed. The helpers find nodes by content description or text. dayCell and
 * cellCount tell how many weeks a month spans by counting nodes that start with a day number.
 */
package dev.valretro

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.valretro.data.Event
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 4 to 8: the month grid, the day schedule, new, edited and deleted events, details, the phone code. */
class CalendarTest : AppTest() {
    /**
     * Read once per test instance, so every date expectation inside one test is worked out from
     * the same day.
     */
    private val today = LocalDate.now()
    /**
     * Matches the day schedule's heading, for example "August 15, 2026".
     */
    private val panelDate = DateTimeFormatter.ofPattern("MMMM d, yyyy")

    /**
     * onNode needs exactly one match, so this fails if a label is missing or is shared by two
     * nodes.
     */
    private fun click(label: String) = compose.onNodeWithContentDescription(label).performClick()
    private fun monthName(month: YearMonth) = month.month.getDisplayName(TextStyle.FULL, Locale.getDefault())

    /** Day cells: a day number, then the titles of that day's events. */
    private val dayCell = SemanticsMatcher("day cell") { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text?.toIntOrNull() in 1..31
    }
    /**
     * Counts every node whose first text is a number from 1 to 31. The totals asserted below, 35
     * for a 28-day February, only add up if the padding cells from the neighbouring months carry
     * day numbers too: 35 is five weeks of seven and 42 is six.
     */
    private fun cellCount() = compose.onAllNodes(dayCell).fetchSemanticsNodes().size
    /**
     * The label is the picker's current value, and clicking it opens the options. The last node
     * with the option text is taken so that an earlier node in the tree showing the same words is
     * not the one clicked.
     */
    private fun pickFrom(label: String, option: String) {
        compose.onNodeWithText(label).performClick()
        compose.onAllNodesWithText(option).onLast().performClick()
    }

    @Test fun monthGridMovesByArrowsAndPickersAndShowsTheDaysOfEachMonth() {
        openCalendar { it.copy(weekStartsMonday = true, householdName = "The Parkers") }
        compose.onNodeWithText(", The Parkers", substring = true).assertExists()
        compose.onNodeWithText("Here's what's on your agenda today.").assertExists()
        val month = YearMonth.from(today)
        // One step forward, then two back, leaves the grid one month before the current one.
        click("Next month")
        compose.onNodeWithText(monthName(month.plusMonths(1))).assertExists()
        click("Previous month")
        click("Previous month")
        compose.onNodeWithText(monthName(month.minusMonths(1))).assertExists()
        pickFrom(monthName(month.minusMonths(1)), "February")
        // Same year as the month shown, for example today in June 2025 gives May 2025, then
        // February 2025.
        val february = month.minusMonths(1).withMonth(2)
        // The year picker then moves the grid a year back, for example to February 2024.
        pickFrom("${february.year}", "${february.year - 1}")
        compose.onNodeWithText("${february.year - 1}").assertExists()
        // February 2026 starts on a Sunday: five Monday-first weeks, four Sunday-first ones.
        val steps = ChronoUnit.MONTHS.between(YearMonth.of(2026, 2), february.minusYears(1))
        // steps is negative when the February shown is before 2026, so the loop clicks forward,
        // for example 24 times from February 2024. The gap is always a whole number of years, so
        // the grid lands on February 2026.
        repeat(abs(steps).toInt()) { click(if (steps > 0) "Previous month" else "Next month") }
        compose.onNodeWithText("February").assertExists()
        assertEquals(35, cellCount())
        // The Monday header sits left of the Sunday header only when weeks start on Monday.
        assertTrue(compose.onNodeWithText("Monday").fetchSemanticsNode().boundsInRoot.left <
            compose.onNodeWithText("Sunday").fetchSemanticsNode().boundsInRoot.left)
        // The setting is changed in the store, not through the UI, so the grid re-renders when the
        // store emits and the test polls for the new count.
        container.settings.update { it.copy(weekStartsMonday = false) }
        compose.waitUntil { cellCount() == 28 }
        // August 2026 starts on a Saturday and needs six Sunday-first weeks.
        repeat(6) { click("Next month") }
        // Six steps on from February 2026 reach August 2026.
        compose.onNodeWithText("August").assertExists()
        assertEquals(42, cellCount())
        // onNode needs one match. The six-week August grid runs from July 26 to September 5, so
        // only one cell reads 15, even with padding cells numbered.
        compose.onNode(hasText("15")).performClick()
        compose.onNodeWithText("August 15, 2026").assertExists()
    }

    @Test fun dayScheduleGroupsTheSelectedDayAndSteps() {
        openCalendar()
        compose.onNodeWithText(today.format(panelDate)).assertExists()
        // The schedule puts an hour heading above the entries that start in that hour.
        compose.onNodeWithText("4 PM").assertExists()
        // One entry node carries the title, the time range and the computed length: 4 PM to 5:30
        // PM gives 1 hr 30 min.
        compose.onNode(hasText("Soccer practice") and hasText("4 PM – 5:30 PM") and hasText("1 hr 30 min")).assertExists()
        compose.onNodeWithText("3 previews · 3 saved").assertExists()
        assertEquals(3, compose.onAllNodesWithContentDescription("Family photo preview").fetchSemanticsNodes().size)
        click("Next day")
        compose.onNodeWithText("6 PM").assertExists()
        compose.onNode(hasText("Dinner with Grandma") and hasText("6:30 PM – 8 PM")).assertExists()
        // Together with the earlier step, the panel is now on today plus 3, the first day of the
        // camping trip.
        repeat(2) { click("Next day") }
        // The two-day camping trip is on both of its days, in the grid and the schedule.
        for (day in listOf(3L, 4L)) {
            compose.onNodeWithText(today.plusDays(day).format(panelDate)).assertExists()
            compose.onNode(hasText("Camping trip") and hasText("All day")).assertExists()
            // The grid cell is matched by its day-of-month number together with the title it
            // lists.
            compose.onNode(hasText("${today.plusDays(day).dayOfMonth}") and hasText("Camping trip")).assertExists()
            click("Next day")
        }
        // After the loop the panel is on today plus 5, past the trip.
        compose.onNodeWithText("Nothing scheduled").assertExists()
        click("Previous day")
        compose.onNodeWithText(today.plusDays(4).format(panelDate)).assertExists()
        click("Go to today")
        compose.onNodeWithText(today.format(panelDate)).assertExists()
    }

    @Test fun aNewEventIsSavedShownAndPushed() {
        // With the 24-hour clock on, the form shows times such as "09:00" rather than AM and PM.
        openCalendar { it.copy(use24h = true) }
        click("New event")
        // Save stays disabled until a title has been typed.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNodeWithText("What's up?").performTextInput("Dentist")
        // The form's date field shows the current date in this pattern, and clicking it opens the
        // date picker.
        compose.onNodeWithText(today.format(DateTimeFormatter.ofPattern("EEE, MMMM d, yyyy"))).performClick()
        // Always a different day in the same month: the 20th, or the 21st when today is the 20th.
        val chosen = today.withDayOfMonth(if (today.dayOfMonth == 20) 21 else 20)
        // Picker days are matched by a substring of their full-date text, for example "Friday,
        // March 20, 2026".
        compose.onNode(hasText(chosen.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy")), substring = true)).performClick()
        compose.onNodeWithText("OK").performClick()
        // The form shows its default range with an em dash, while the schedule below uses an en
        // dash.
        compose.onNodeWithText("09:00 — 10:00").performClick()
        compose.onNodeWithText("09:00").performClick()
        // Typing 14 into the hour field moves the start to 14:00, and the end follows to keep the
        // one-hour length, as the next check shows.
        compose.onNodeWithContentDescription("for hour").performTextReplacement("14")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("14:00 — 15:00").assertExists()
        compose.onNodeWithText("Work").performClick()
        compose.onNodeWithText("Add place").performTextInput("Dr. Lee")
        compose.onNodeWithText("Save").assertIsEnabled().performClick()
        // Opens the new event from the grid cell of the chosen day.
        compose.onNode(hasText("${chosen.dayOfMonth}") and hasText("Dentist")).performClick()
        compose.onNode(hasText("Dentist") and hasText("Dr. Lee") and hasText("14:00 – 15:00") and hasText("1 hour")).assertExists()
        // Pushing runs in the background, so the test polls the server's sync response for up to
        // ten seconds.
        compose.waitUntil(10_000) { stub.sync().events.any { it.title == "Dentist" } }
        val pushed = stub.sync().events.single { it.title == "Dentist" }
        // The pushed start carries an offset. Converting it to the system zone must give 14:00
        // local time on the chosen day.
        assertEquals(chosen.atTime(14, 0), OffsetDateTime.parse(pushed.start).atZoneSameInstant(java.time.ZoneId.systemDefault()).toLocalDateTime())
        assertTrue(pushed.isLocal())
        assertEquals("#9A9A9A", pushed.color)
    }

    @Test fun aLocalEventIsEditedAndDeletedAndAServerEventOnlyShown() {
        pair()
        // Saved into the repository before launch, so the app starts with a local, all-day event
        // from today to tomorrow.
        container.repository.saveEvent(Event("local-1", "Dentist", "$today", "${today.plusDays(1)}", allDay = true))
        launch()
        waitForText("Dentist")
        compose.onNode(hasText("Dentist") and hasText("All day")).performClick()
        // Of the nodes showing the title, only the editor's field has a set-text action.
        compose.onNode(hasText("Dentist") and hasSetTextAction()).performTextReplacement("Orthodontist")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(10_000) { stub.sync().events.any { it.title == "Orthodontist" } }
        compose.onNode(hasText("Orthodontist") and hasText("All day")).performClick()
        compose.onNodeWithText("Delete event").performClick()
        // Deleting is pushed as well; the wait ends once the server no longer lists the id.
        compose.waitUntil(10_000) { stub.sync().events.none { it.id == "local-1" } }
        assertFalse(compose.onAllNodesWithText("Orthodontist", substring = true).fetchSemanticsNodes().isNotEmpty())

        // This event comes from the server, so tapping it opens a details dialog rather than the
        // editor, and the dialog has no Save button.
        compose.onNode(hasText("Soccer practice") and hasText("Riverside field")).performClick()
        compose.onNode(isDialog()).assert(hasAnyDescendant(hasText("Riverside field")) and hasAnyDescendant(hasText("Family")))
        compose.onNodeWithText("Save").assertDoesNotExist()
        click("Close")
        compose.onNode(isDialog()).assertDoesNotExist()
    }

    @Test fun thePhoneButtonShowsTheServerLinkAsAQrCode() {
        openCalendar()
        click("Add from phone")
        // The QR code's description holds the link it encodes: the server URL plus "/add".
        compose.onNodeWithContentDescription("QR code for ${stub.url}/add").assertExists()
        click("Close")
        compose.onNodeWithContentDescription("QR code for ${stub.url}/add").assertDoesNotExist()
    }
}
