package dev.valretro.data

import kotlinx.serialization.Serializable

/** Ids of events made on this device start with this; the server keeps the id it is sent. */
const val LOCAL_ID_PREFIX = "local-"

/**
 * A calendar event. All-day events carry yyyy-MM-dd dates with an exclusive end; timed events carry
 * ISO offset timestamps. The optional fields decode as null when missing.
 */
@Serializable
data class Event(
    val id: String,
    val title: String,
    val start: String,
    val end: String,
    val allDay: Boolean = false,
    val color: String? = null,
    val location: String? = null,
    val calendar: String? = null,
    val notes: String? = null,
) {
    /** Whether this device made the event, so it may edit or delete it. */
    fun isLocal(): Boolean = id.startsWith(LOCAL_ID_PREFIX)
}
