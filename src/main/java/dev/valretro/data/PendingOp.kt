package dev.valretro.data

import kotlinx.serialization.Serializable

/** A pending local change to an event, either an update or a deletion. */
@Serializable
data class PendingOp(val delete: Boolean, val event: Event)
