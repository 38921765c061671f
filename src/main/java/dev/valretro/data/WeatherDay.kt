/*
 * Holds one day's weather values for kotlinx.serialization, mapping snake_case keys like
 * precip_prob to camelCase properties.
 */
package dev.valretro.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only date must be present when decoding; absent keys fall back to null, or an empty condition.
 */
@Serializable
data class WeatherDay(
    val date: String,
    val code: Int? = null,
    val condition: String = "",
    val high: Double? = null,
    val low: Double? = null,
    @SerialName("precip_prob") val precipProb: Double? = null,
    @SerialName("precip_sum") val precipSum: Double? = null,
    val sunrise: String? = null,
    val sunset: String? = null,
    @SerialName("uv_max") val uvMax: Double? = null,
    @SerialName("wind_max") val windMax: Double? = null,
)
