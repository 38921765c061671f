package dev.valretro.ui

import kotlinx.coroutines.flow.StateFlow

/**
 * Device-facing controls the UI needs without binding to a concrete implementation.
 */
interface DeviceControls {
    /** Time of the last touch. */
    val lastTouch: StateFlow<Long>
    /** Whether the app acts as the home app. */
    val isHomeApp: Boolean
    /** Makes the app the home app, or stops it being one. */
    fun setHomeApp(enabled: Boolean)
    /** Dims or restores the UI. */
    fun setDimmed(dimmed: Boolean)
}
