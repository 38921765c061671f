/*
 * Serializable photo metadata: an id plus width and height, each defaulting to 0 when absent.
 */
package dev.valretro.data

import kotlinx.serialization.Serializable

@Serializable
data class Photo(val id: String, val width: Int = 0, val height: Int = 0)
