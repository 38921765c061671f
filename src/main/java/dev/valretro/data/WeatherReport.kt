/*
 * Models one serializable weather snapshot with location, units, current conditions, forecast
 * lists and optional air quality.
 */
package dev.valretro.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when fields are missing; location and air
 * stay null.
 */
@Serializable
data class WeatherReport(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val units: String = "imperial",
    val labels: WeatherLabels = WeatherLabels(),
    val updated: String = "",
    val current: WeatherNow = WeatherNow(),
    val hourly: List<WeatherHour> = emptyList(),
    val daily: List<WeatherDay> = emptyList(),
    val air: AirQuality? = null,
    val fetchedAt: Long = 0,
)
