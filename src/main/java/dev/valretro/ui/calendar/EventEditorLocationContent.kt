/*
 * Binds an event's location text to a glass-style field, writing each edit straight back into the
 * caller's state.
 */
package dev.valretro.ui.calendar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.valretro.ui.GlassField

@Composable
internal fun EventEditorLocationContent(location: MutableState<String>) {
    GlassField(value = location.value, onValueChange = { location.value = it }, placeholder = "Add place")
}
