package dev.valretro.data

import kotlinx.serialization.Serializable

/** A league, identified by id and name. */
@Serializable data class League(val id: String, val name: String)
