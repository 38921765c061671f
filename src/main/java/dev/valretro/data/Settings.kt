package dev.valretro.data

/** Countries that use °F / mph by default. */
val IMPERIAL_COUNTRIES = setOf("US", "LR", "MM")
