/*
 * Serializable game record; absent state, detail, home or away fields decode to their declared
 * defaults.
 */
package dev.valretro.data

import kotlinx.serialization.Serializable

@Serializable
data class Game(
    val id: String,
    val league: String,
    val start: String,
    val state: String = "pre",
    val detail: String = "",
    val home: GameSide? = null,
    val away: GameSide? = null
)
