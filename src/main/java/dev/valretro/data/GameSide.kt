/*
 * Serializable game side; every field has a default, so any may be absent.
 */
package dev.valretro.data

import kotlinx.serialization.Serializable

@Serializable
data class GameSide(
    val id: String = "",
    val abbr: String = "",
    val name: String = "",
    val color: String? = null,
    val score: String? = null
)
