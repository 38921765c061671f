/*
 * Enumerates four screens: Calendar, Weather, Settings and Sleep.
 */
package dev.valretro.ui

enum class Screen { Calendar, Weather, Settings, Sleep }
