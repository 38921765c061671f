package dev.valretro.data

import kotlinx.serialization.json.Json

/** Shared JSON configuration: skips unknown keys, omits nulls and coerces invalid input values. */
val appJson =
    Json {
        ignoreUnknownKeys = true
        // Nulls are omitted when encoding, and absent nullable fields decode as null.
        explicitNulls = false
        coerceInputValues = true
    }
