/*
 * Holds one current-weather snapshot decoded by kotlinx.serialization, mapping snake_case JSON
 * keys onto camelCase properties.
 */
package dev.valretro.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when a key is absent: readings become null,
 * time and condition become empty, and isDay becomes true.
 */
@Serializable
data class WeatherNow(
    val time: String = "",
    val temp: Double? = null,
    @SerialName("feels_like") val feelsLike: Double? = null,
    val humidity: Double? = null,
    @SerialName("dew_point") val dewPoint: Double? = null,
    val precip: Double? = null,
    val code: Int? = null,
    val condition: String = "",
    @SerialName("is_day") val isDay: Boolean = true,
    @SerialName("cloud_cover") val cloudCover: Double? = null,
    val pressure: Double? = null,
    @SerialName("wind_speed") val windSpeed: Double? = null,
    @SerialName("wind_gusts") val windGusts: Double? = null,
    @SerialName("wind_dir") val windDir: Double? = null,
    val uv: Double? = null,
    val visibility: Double? = null,
)
