/*
 * Serializable sync reply where revision must be present and missing events or photos decode as
 * empty lists.
 */
package dev.valretro.data

import kotlinx.serialization.Serializable

@Serializable
data class SyncResponse(
    val revision: Long,
    val events: List<Event> = emptyList(),
    val photos: List<Photo> = emptyList(),
)
