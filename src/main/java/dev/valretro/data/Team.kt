package dev.valretro.data

import kotlinx.serialization.Serializable

/** A team of one league, as the server lists it. */
@Serializable
data class Team(val id: String, val name: String, val abbr: String = "", val color: String? = null)

/** A followed team, kept in [AppSettings.teams]; league and id together name it. */
@Serializable
data class TeamRef(
    val league: String,
    val id: String,
    val name: String,
    val abbr: String = "",
    val color: String? = null,
)
