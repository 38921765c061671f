package dev.valretro.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Air quality beside a weather report; a missing index decodes as null. */
@Serializable
data class AirQuality(@SerialName("us_aqi") val usAqi: Double? = null)
