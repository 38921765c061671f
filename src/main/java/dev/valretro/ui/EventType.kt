package dev.valretro.ui

/** A named colour for tagging events. */
data class EventType(val name: String, val hex: String)
