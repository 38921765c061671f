/*
 * Holds the app's settings as one immutable serializable value; every field has a default, so
 * kotlinx.serialization can decode input that omits fields.
 */
package dev.valretro.data

import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * Default quiet hours run from 1320 (22×60) to 420 (7×60) minutes, so start exceeds end and the
 * window crosses midnight.
 */
@Serializable
data class AppSettings(
    val serverUrl: String = "",
    val token: String = "",
    val onboarded: Boolean = false,
    val teams: List<TeamRef> = emptyList(),
    val idleMinutes: Int = 5,
    val photoSeconds: Int = 30,
    val appearance: String = "system",
    val quietEnabled: Boolean = false,
    val quietStart: Int = 22 * 60, // minutes since midnight
    val quietEnd: Int = 7 * 60,
    val use24h: Boolean = false,
    val weekStartsMonday: Boolean = false,
    val householdName: String = "",
    val weatherPlace: WeatherPlace? = null,
    // "metric" | "imperial"
    val units: String =
        if (Locale.getDefault().country in IMPERIAL_COUNTRIES) "imperial" else "metric",
) {
    /**
     * Both values must contain non-whitespace text, so a blank token alone leaves the app
     * unpaired.
     */
    val isPaired: Boolean get() = serverUrl.isNotBlank() && token.isNotBlank()
}
