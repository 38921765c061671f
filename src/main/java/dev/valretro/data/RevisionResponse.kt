/*
 * Serializable response holding one server revision number; it has no default, so decoding
 * requires the field.
 */
package dev.valretro.data

import kotlinx.serialization.Serializable

@Serializable
data class RevisionResponse(val revision: Long)
