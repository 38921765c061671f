package dev.valretro.ui

/** Top-level switchable views. */
enum class Destination { Calendar, Weather, Photos, Phone, Settings }
