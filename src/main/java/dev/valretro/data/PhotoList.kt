/*
 * Serializable wrapper for a list of photos, decoding to an empty list when the field is missing.
 */
package dev.valretro.data

import kotlinx.serialization.Serializable

@Serializable
data class PhotoList(val photos: List<Photo> = emptyList())
