package dev.valretro.ui.setup

/** The onboarding pages, in the order they are shown. */
enum class Step { Welcome, Server, Weather, Teams, Photos, Display, Finish }
