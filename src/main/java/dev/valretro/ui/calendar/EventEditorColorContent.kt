package dev.valretro.ui.calendar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Each pick replaces the whole colour string with TypePicker's value.
 */
@Composable
internal fun EventEditorColorContent(color: MutableState<String>) {
    TypePicker(selected = color.value, onPick = { color.value = it })
}
