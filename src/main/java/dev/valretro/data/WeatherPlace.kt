/*
 * Serializable record of a named place, optional region, and coordinates.
 */
package dev.valretro.data

import kotlinx.serialization.Serializable

/**
 * Input may omit region, which then decodes as empty.
 */
@Serializable
data class WeatherPlace(
    val name: String,
    val region: String = "",
    val latitude: Double,
    val longitude: Double,
)
