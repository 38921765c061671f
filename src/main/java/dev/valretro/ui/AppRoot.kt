/*
 * Decides what the panel shows: onboarding until setup is complete, then either the tabbed shell
 * or a full-screen sleep mode. AppRoot collects settings and picks between onboarding and
 * MainScreens. MainScreens keeps the current screen and the phone overlay flag, reads the clock,
 * snapshot, status and weather flows, and works out an idle limit from quiet hours and idle
 * minutes. Two effects follow screen and limit changes: a watchdog enters sleep after enough time
 * without touch, and another dims the device only while asleep in quiet hours. Leaving sleep
 * returns to the calendar.
 */
package dev.valretro.ui

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.valretro.data.AppContainer
import dev.valretro.data.AppSettings
import dev.valretro.data.matches
import dev.valretro.ui.calendar.CalendarContent
import dev.valretro.ui.calendar.PhoneCodeDialog
import dev.valretro.ui.setup.OnboardingScreen
import dev.valretro.ui.setup.SettingsContent
import dev.valretro.ui.sleep.SleepScreen
import dev.valretro.ui.weather.WeatherContent
import java.time.ZoneId
import kotlinx.coroutines.delay

// Idle time before sleep mode while quiet hours are active.
private const val QUIET_IDLE_MS = 60_000L

/**
 * Root composable under the active theme. Shows onboarding until first-run
 * setup completes, then the persistent shell with its three tab bodies
 * (calendar, weather, settings), the phone code overlay, and the idle sleep
 * mode (which takes over the whole panel).
 */
@Composable
fun AppRoot(container: AppContainer, device: DeviceControls) {
    val settings by container.settings.flow.collectAsStateWithLifecycle()

    KiwiTheme(appearance = settings.appearance) {
        if (!settings.onboarded) {
            OnboardingScreen(container = container, device = device)
        } else {
            MainScreens(container = container, settings = settings, device = device)
        }
    }
}

@Composable
private fun MainScreens(container: AppContainer, settings: AppSettings, device: DeviceControls) {
    // rememberSaveable keeps the screen across activity recreation, while phoneOpen uses plain
    // remember, so the overlay starts closed again after recreation.
    var destination by rememberSaveable { mutableStateOf(Screen.Calendar) }
    var phoneOpen by remember { mutableStateOf(false) }

    val now by rememberNow()
    val snapshot by container.repository.snapshot.collectAsStateWithLifecycle()
    val status by container.repository.status.collectAsStateWithLifecycle()
    val weather by container.repository.weather.collectAsStateWithLifecycle()

    val zone = remember { ZoneId.systemDefault() }
    val today = now.toLocalDate()
    val nowTime = now.toLocalTime()

    val inQuiet = settings.quietEnabled && inQuietHours(nowTime, settings.quietStart, settings.quietEnd)
    // Quiet hours override the user's setting: idleMinutes 10 gives 600000 ms normally but 60000
    // ms during quiet hours, and 0 with quiet off disables sleeping.
    val idleLimit = when {
        inQuiet -> QUIET_IDLE_MS
        settings.idleMinutes > 0 -> settings.idleMinutes * 60_000L
        else -> 0L // Never sleep: stay on the calendar.
    }

    // Idle watchdog: polls every five seconds and switches to sleep mode
    // once no touch has arrived for idleLimit milliseconds.
    LaunchedEffect(destination, idleLimit) {
        // Because the effect is keyed on destination and idleLimit, any change to either cancels
        // and restarts the loop, and no loop runs while asleep or with sleep disabled.
        if (destination == Screen.Sleep || idleLimit == 0L) return@LaunchedEffect
        delay(5_000)
        while (true) {
            // The difference is only milliseconds since touch if lastTouch is stamped with
            // elapsedRealtime, the same clock.
            val quietFor = SystemClock.elapsedRealtime() - device.lastTouch.value
            // With a 60000 ms limit and a last touch 58000 ms ago, the next poll five seconds
            // later sees 63000 and sleeps, so sleep can start up to five seconds late.
            if (quietFor >= idleLimit) {
                // Closing the overlay here keeps it from reappearing on wake.
                phoneOpen = false
                destination = Screen.Sleep
                break
            }
            delay(5_000)
        }
    }

    LaunchedEffect(destination, inQuiet) {
        // The device dims only when asleep in quiet hours; waking or leaving quiet hours undims
        // it.
        device.setDimmed(inQuiet && destination == Screen.Sleep)
    }

    // System back backs out of secondary screens instead of leaving the app.
    BackHandler(enabled = destination == Screen.Weather || destination == Screen.Settings) {
        destination = Screen.Calendar
    }

    if (destination == Screen.Sleep) {
        SleepScreen(container = container, settings = settings, quiet = inQuiet) {
            destination = Screen.Calendar
        }
        // Returning early skips the shell so sleep covers the whole panel.
        return
    }

    // Number of today's occurrences, for the page subtitle.
    val eventCount = remember(snapshot.events, today) {
        // A one-day range from today to today is requested and that day's list is counted; a
        // missing entry counts as zero.
        occurrencesByDay(snapshot.events, today, today, zone)[today]?.size ?: 0
    }
    val (title, subtitle) = when (destination) {
        // Blank parts are dropped, so a blank region leaves only the place name.
        Screen.Weather -> "Weather" to (settings.weatherPlace?.let { place ->
            listOf(place.name, place.region).filter { it.isNotBlank() }.joinToString(", ")
        } ?: "No location chosen yet")
        Screen.Settings -> "Settings" to "Kiwi Calendar 0.0.6-bfd5aac"
        else -> greeting(nowTime, settings.householdName) to when {
            // An error wins over the count, so saved events are labelled offline even when today
            // has some.
            status.error != null -> "Offline. Showing saved events."
            eventCount == 0 -> "Nothing on the agenda today."
            else -> "Here's what's on your agenda today."
        }
    }
    val active = when (destination) {
        Screen.Weather -> Destination.Weather
        Screen.Settings -> Destination.Settings
        else -> Destination.Calendar
    }
    val place = settings.weatherPlace
    // A stored report is shown only if it matches the chosen place and current units; after
    // switching units it is hidden until a matching one arrives.
    val report = weather?.takeIf { place != null && it.matches(place, settings.units) }

    Shell(
        current = active,
        title = title,
        subtitle = subtitle,
        report = report,
        use24h = settings.use24h,
        onNavigate = { dest ->
            when (dest) {
                Destination.Calendar -> destination = Screen.Calendar
                Destination.Weather -> destination = Screen.Weather
                Destination.Settings -> destination = Screen.Settings
                // The Photos tab opens the sleep screen rather than a page of its own.
                Destination.Photos -> destination = Screen.Sleep
                Destination.Phone -> phoneOpen = true
            }
        },
    ) {
        when (destination) {
            Screen.Weather -> WeatherContent(container = container, settings = settings) {
                destination = Screen.Settings
            }
            Screen.Settings -> SettingsContent(container = container, device = device)
            else -> CalendarContent(container = container, settings = settings, today = today)
        }
    }

    // Drawn after the shell so the dialog sits above it.
    if (phoneOpen) {
        PhoneCodeDialog(settings = settings) { phoneOpen = false }
    }
}
