/*
 * Serializable record for one hourly weather entry; missing fields decode as null, except isDay,
 * which defaults to true.
 */
package dev.valretro.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WeatherHour(
    val time: String,
    val temp: Double? = null,
    val code: Int? = null,
    @SerialName("is_day") val isDay: Boolean = true,
    @SerialName("precip_prob") val precipProb: Double? = null,
)
