/*
 * Connects the editor's type state to TypePicker, so the selected pill always shows that state and
 * every tap sets it.
 */
package dev.valretro.ui.calendar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Each pick replaces the whole type name with TypePicker's value.
 */
@Composable
internal fun EventEditorTypeContent(type: MutableState<String>) {
    TypePicker(selected = type.value, onPick = { type.value = it })
}
