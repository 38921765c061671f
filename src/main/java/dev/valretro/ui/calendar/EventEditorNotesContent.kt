/*
 * Shows a multi-line glass field for event notes, where every keystroke replaces the notes state
 * owned by the caller.
 */
package dev.valretro.ui.calendar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.valretro.ui.GlassField

@Composable
internal fun EventEditorNotesContent(notes: MutableState<String>) {
    GlassField(value = notes.value, onValueChange = { notes.value = it }, placeholder = "Add note", singleLine = false)
}
