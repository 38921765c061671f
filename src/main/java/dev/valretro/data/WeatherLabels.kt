/*
 * Serializable label strings for weather quantities; a missing temperature label falls back to the
 * degree sign.
 */
package dev.valretro.data

import kotlinx.serialization.Serializable

@Serializable
data class WeatherLabels(
    val temp: String = "°",
    val speed: String = "",
    val precip: String = "",
    val distance: String = "",
    val pressure: String = "",
)
