/*
 * Serializable events and photos with their revision and sync time; absent fields decode to empty
 * lists and revision -1.
 */
package dev.valretro.data

import kotlinx.serialization.Serializable

@Serializable
data class Snapshot(
    val revision: Long = -1L,
    val events: List<Event> = emptyList(),
    val photos: List<Photo> = emptyList(),
    val syncedAt: Long = 0L,
)
