/*
 * Covers the Weather tab and the sleep screen. WeatherTest searches for a place through the app,
 * reads its forecast in both unit systems, and checks that a report fetched in other units is
 * never shown. SleepTest opens the calendar once the weather is in, then turns off the Compose
 * clock's auto-advance. idle moves the system clock and the Compose clock together, so only the
 * test decides how long nobody has touched the screen. asleep reads the sleep state from the
 * rail's "Show photos" button being gone.
 */
package dev.valretro

import android.view.WindowManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.valretro.data.AppSettings
import dev.valretro.data.Event
import dev.valretro.data.TeamRef
import dev.valretro.data.WeatherPlace
import java.time.Duration
import java.time.LocalTime
import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowSystemClock

/** Job 9: weather places, units and the Weather tab. */
class WeatherTest : AppTest() {
    @Test fun aSearchedPlaceShowsItsWeatherInTheChosenUnitsOnly() {
        openCalendar()
        compose.onNodeWithText("Add your location").assertExists()
        compose.onNodeWithContentDescription("Weather").performClick()
        compose.onNodeWithText("Choose a location to see the forecast").assertExists()
        compose.onNodeWithText("Choose location").performClick()
        compose.onNodeWithText("Town or city").performTextInput("D")
        // One letter is not enough to search, so Search stays disabled.
        compose.onNodeWithText("Search").assertIsNotEnabled()
        compose.onNodeWithText("D").performTextReplacement("Paris")
        compose.onNodeWithText("Search").performClick()
        waitForText("No places found. Try adding the state or country.")
        compose.onNodeWithText("Paris").performTextReplacement("Dun")
        compose.onNodeWithText("Search").performClick()
        // "Dun" gives several places; Dunedin is then chosen.
        waitForText("Dundee")
        compose.onNodeWithText("Dunedin").performClick()
        waitForText("Showing weather for Dunedin, Otago, New Zealand.")
        // The forecast loads in the background, so the test polls up to ten seconds for the card.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("58°") and hasText("Partly cloudy")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("58°") and hasText("Partly cloudy")).performClick()
        // With the default units the details read in mph, inHg and miles.
        listOf("Next 24 hours", "7 days", "Sunrise", "Wind", "mph", "Humidity", "71%", "UV index", "Moderate", "Air quality", "Good", "30.01", "inHg", "Visibility", "mi")
            .forEach { compose.onNodeWithText(it).assertExists() }

        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("°C, km/h").performClick()
        compose.onNodeWithContentDescription("Weather").performClick()
        waitForText("km/h")
        // The same 58 °F reads as 14 °C, since (58 − 32) × 5 / 9 ≈ 14.4.
        compose.onNode(hasText("14°") and hasText("Partly cloudy")).assertExists()
        // A report in other units is never shown, even while the new one can't be fetched.
        stub.stop()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("°F, mph").performClick()
        compose.onNodeWithContentDescription("Weather").performClick()
        // The server is stopped, so the Fahrenheit report cannot load, and the screen waits
        // instead of showing the cached Celsius one.
        compose.onNodeWithText("Loading the forecast").assertExists()
    }
}

/** Job 13: the photo frame after idle time or from the rail, and its quiet-hours form. */
class SleepTest : AppTest() {
    private val dunedin = WeatherPlace("Dunedin", "Otago, New Zealand", -45.8742, 170.5036)

    /** Opens the calendar with the weather and scores fetched, the test's clock then driving it. */
    private fun openCalendarOnTestClock(change: (AppSettings) -> AppSettings) = openCalendar(change).also {
        // Waits until the weather has arrived, or no place is set, before the clock is frozen, so
        // the fetch is not stalled.
        compose.waitUntil(10_000) { container.settings.value.weatherPlace == null || container.repository.weather.value != null }
        // From here, Compose time moves only when the test advances it.
        compose.mainClock.autoAdvance = false
    }

    /** Nobody touches the screen for [seconds]. */
    private fun idle(seconds: Long) {
        // Both clocks move by the same amount, so timing based on either one sees the same idle
        // time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
        compose.mainClock.advanceTimeBy(seconds * 1_000)
    }

    /** The rail is gone while the photo frame shows. */
    private fun asleep() = compose.onAllNodesWithContentDescription("Show photos").fetchSemanticsNodes().isEmpty()

    @Test fun idleTimeOrThePhotosButtonShowsPhotosAgendaWeatherAndScoresUntilATap() {
        // An hour ahead, so the event is the next one in the frame's "Up next".
        val soon = OffsetDateTime.now().plusHours(1)
        container.repository.saveEvent(Event("local-soon", "Piano lesson", "$soon", "${soon.plusHours(1)}"))
        val scenario = openCalendarOnTestClock { it.copy(idleMinutes = 2, weatherPlace = dunedin, teams = listOf(TeamRef("nba", "lal", "Los Angeles Lakers"))) }
        compose.waitUntil(10_000) { container.repository.scores.value.isNotEmpty() }
        // 61 seconds is under the two-minute timeout, so the calendar stays up.
        idle(61)
        assertEquals(false, asleep())
        // 121 seconds in all passes two minutes, and the photo frame shows.
        idle(60)
        // One frame node holds the next event, the weather, and a score line for the followed
        // team.
        val frame = compose.onNode(hasText("Up next") and hasText("Piano lesson") and hasText("58°") and hasText("NBA") and hasText("Q3 4:12"))
        frame.assertExists()
        compose.onNodeWithText("No downloaded photos", substring = true).assertDoesNotExist()
        frame.performClick()
        compose.mainClock.advanceTimeBy(1_000)
        assertEquals(false, asleep())
        // The rail button sleeps at once, with no idle wait.
        compose.onNodeWithContentDescription("Show photos").performClick()
        compose.mainClock.advanceTimeBy(1_000)
        assertEquals(true, asleep())
        // Back wakes the screen as a tap does.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.mainClock.advanceTimeBy(1_000)
        assertEquals(false, asleep())
    }

    @Test fun inQuietHoursItSleepsAfterAMinuteWithOnlyADimClockAndWakesBright() {
        // Minutes since midnight now.
        val now = LocalTime.now().let { it.hour * 60 + it.minute }
        val scenario = openCalendarOnTestClock {
            // The quiet range runs from an hour ago to an hour ahead, wrapping at 1440. At 10:00
            // (600), the start is (600 + 1380) % 1440 = 540 and the end is 660.
            it.copy(idleMinutes = 30, quietEnabled = true, quietStart = (now + 23 * 60) % 1440, quietEnd = (now + 60) % 1440, weatherPlace = dunedin)
        }
        // 65 seconds is far below the 30-minute idle setting, yet the screen sleeps: in quiet
        // hours it sleeps after a minute.
        idle(65)
        // The quiet frame keeps the weather but leaves out the agenda.
        compose.onNode(hasText("58°") and !hasText("Up next")).assertExists()
        // While asleep in quiet hours, the window brightness is overridden to 0.02.
        scenario.onActivity { assertEquals(0.02f, it.window.attributes.screenBrightness) }
        compose.onRoot().performClick()
        compose.mainClock.advanceTimeBy(1_000)
        assertEquals(false, asleep())
        // On waking, the override is removed and the system brightness applies again.
        scenario.onActivity { assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, it.window.attributes.screenBrightness) }
    }

    @Test fun neverMeansTheCalendarStaysUp() {
        // idleMinutes 0 turns sleep off, so a whole idle hour leaves the calendar up.
        openCalendarOnTestClock { it.copy(idleMinutes = 0) }
        idle(3_600)
        assertEquals(false, asleep())
    }
}
