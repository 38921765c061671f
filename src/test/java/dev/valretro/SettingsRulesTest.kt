/*
 * Plain unit tests, with no UI or AppTest, of greeting and inQuietHours, checked at the minutes on
 * either side of each boundary.
 */
package dev.valretro

import dev.valretro.ui.greeting
import dev.valretro.ui.inQuietHours
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules under the display settings: the greeting's hours and quiet hours. */
class SettingsRulesTest {
    @Test fun greetingChangesAtFiveNoonAndFiveAndDropsABlankName() {
        // An empty name gives the bare greeting. 4:59 is still evening, so the evening runs from
        // 17:00 across midnight to 4:59.
        val words = listOf(4 to 59, 5 to 0, 11 to 59, 12 to 0, 16 to 59, 17 to 0).map { (h, m) -> greeting(LocalTime.of(h, m), "") }
        assertEquals(listOf("Good evening", "Good morning", "Good morning", "Good afternoon", "Good afternoon", "Good evening"), words)
        // The name is trimmed before it is added after a comma.
        assertEquals("Good morning, Sam", greeting(LocalTime.of(9, 0), "  Sam "))
        assertEquals("Good morning", greeting(LocalTime.of(9, 0), "   "))
    }

    @Test fun quietHoursRunAcrossMidnightAndWithinADay() {
        // start and end are minutes since midnight, for example 22 * 60 = 1320 for 10 PM.
        fun quiet(h: Int, m: Int, start: Int, end: Int) = inQuietHours(LocalTime.of(h, m), start, end)
        val overnight = listOf(21 to 59, 22 to 0, 23 to 30, 6 to 59, 7 to 0).map { (h, m) -> quiet(h, m, 22 * 60, 7 * 60) }
        // The start minute is quiet and the end minute is not. When start is later than end, the
        // range wraps past midnight.
        assertEquals(listOf(false, true, true, true, false), overnight)
        val afternoon = listOf(12 to 59, 13 to 0, 14 to 59, 15 to 0).map { (h, m) -> quiet(h, m, 13 * 60, 15 * 60) }
        assertEquals(listOf(false, true, true, false), afternoon)
        // Equal start and end gives an empty range, not a whole day.
        assertEquals(false, quiet(8, 0, 8 * 60, 8 * 60))
    }
}
