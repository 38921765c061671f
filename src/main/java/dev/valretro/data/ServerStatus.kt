package dev.valretro.data

import kotlinx.serialization.Serializable

/** What /api/status reports; serverUrl is the address the server knows itself by. */
@Serializable
data class ServerStatus(
    val setupComplete: Boolean = false,
    val householdName: String = "",
    val serverUrl: String = "",
)
