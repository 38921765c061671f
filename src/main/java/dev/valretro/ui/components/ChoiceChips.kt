/*
 * Lays out one filter chip per option in rows that wrap. Each tap reports that chip's value, and
 * the caller decides what to do with it.
 */
package dev.valretro.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** One chip per (value, label) option; the chip whose value equals [value] is selected. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun <T> ChoiceChips(options: List<Pair<T, String>>, value: T, onSelected: (T) -> Unit) {
    // FlowRow starts a new line when the chips do not fit the width.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Selection is decided with ==, so if the same value appears twice, both chips show as
        // selected.
        options.forEach { (option, label) ->
            FilterChip(selected = option == value, onClick = { onSelected(option) }, label = { Text(label) })
        }
    }
}
